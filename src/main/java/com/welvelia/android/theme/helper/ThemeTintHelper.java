/*
 * Resolves colors, color state lists and resource ids from the current theme, and builds a control
 * tint list cached per context. TintDelegate holds a foreground tint and a background tint, read
 * from a view's attributes by loadFromAttributes. It applies the foreground tint to compound
 * drawables. The background tint goes through ViewCompat or, below API 21, becomes a color filter
 * on the background drawable. Background tints for two known drawable resources are derived from
 * the theme and cached per context and resource id.
 */
package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.WeakHashMap;

/**
 * Helper to resolve theme colors and apply tints.
 *
 */
public class ThemeTintHelper {

   private static final Logger logger = LoggerFactory.getLogger(ThemeTintHelper.class);
   /**
    * A shared one-element attribute array; every resolve method overwrites its only slot just
    * before obtainStyledAttributes reads it.
    */
   private static final int[] singleAttr = new int[1];
   /**
    * Each thread keeps and reuses its own TypedValue for resolving the disabled alpha.
    */
   private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
   /**
    * A negative attribute id in a state set matches when that state is absent, so this set means
    * not enabled.
    */
   private static final int[] disabledStateSet = new int[]{-android.R.attr.state_enabled};
   /**
    * Weak keys let a cached list be dropped once its context is collected.
    */
   private static final WeakHashMap<Context, ColorStateList> colorCache = new WeakHashMap<Context, ColorStateList>();

   /**
    * Returns the theme color for the attribute, or 0 when the theme does not define it; the
    * TypedArray is recycled even if reading throws.
    */
   public static int resolveColor(Context ctx, int attrId) {
      int down;
      singleAttr[0] = attrId;
      TypedArray a = ctx.obtainStyledAttributes(null, singleAttr);
      try {
         down = a.getColor(0, 0);
      } finally {
         a.recycle();
      }
      return down;
   }

   private static int resolveAlphaColor(Context context, int attrId, float alpha) {
      int baseColor = ThemeTintHelper.resolveColor(context, attrId);
      int baseAlpha = Color.alpha(baseColor);
      // Scales the color's existing alpha instead of replacing it: alpha 255 with a factor of 0.3
      // gives Math.round(76.5) = 77.
      return ColorUtils.setAlphaComponent(baseColor, Math.round(baseAlpha * alpha));
   }

   public static ColorStateList buildColorStateList(Context ctx) {
      // The list is built once per context, and later calls return the same instance.
      ColorStateList cachedCl = colorCache.get(ctx);
      if (cachedCl == null) {
         final int[][] states = new int[3][];
         final int[] colors = new int[3];

         // Order matters because a ColorStateList uses the first entry whose states match.
         // Disabled comes first so it wins even when checked. The empty state set matches
         // anything, so it must stay last.
         int i = 0;
         states[i] = new int[]{-android.R.attr.state_enabled};
         colors[i] = ThemeTintHelper.resolveDisabledColor(ctx, R.attr.colorControlNormal);
         i++;

         states[i] = new int[]{android.R.attr.state_checked};
         colors[i] = ThemeTintHelper.resolveColor(ctx, R.attr.colorControlActivated);
         i++;

         states[i] = new int[]{};
         colors[i] = ThemeTintHelper.resolveColor(ctx, R.attr.colorControlNormal);

         ColorStateList cl = new ColorStateList(states, colors);
         colorCache.put(ctx, cl);
         cachedCl = cl;
         return cl;
      }
      return cachedCl;
   }

   private static TypedValue getTypedValue() {
      TypedValue tv = typedValueCache.get();
      if (tv == null) {
         tv = new TypedValue();
         typedValueCache.set(tv);
      }
      return tv;
   }

   /**
    * Returns null when the attribute is not defined in the theme.
    */
   public static ColorStateList resolveColorStateList(Context ctx, int attrId) {
      ColorStateList down;
      singleAttr[0] = attrId;
      TypedArray a = ctx.obtainStyledAttributes(null, singleAttr);
      try {
         down = a.getColorStateList(0);
      } finally {
         a.recycle();
      }
      return down;
   }

   /**
    * Returns 0 when the attribute is unset or is not a resource reference.
    */
   public static int resolveResourceId(Context ctx, int attrId) {
      int down;
      singleAttr[0] = attrId;
      TypedArray a = ctx.obtainStyledAttributes(null, singleAttr);
      try {
         down = a.getResourceId(0, 0);
      } finally {
         a.recycle();
      }
      return down;
   }

   /**
    * A stateful theme value supplies its own disabled color; a plain color instead has its alpha
    * scaled by the theme's disabledAlpha.
    */
   private static int resolveDisabledColor(Context context, int attrId) {
      int disabledColor;
      final ColorStateList baseColor = ThemeTintHelper.resolveColorStateList(context, attrId);
      if (baseColor != null && baseColor.isStateful()) {
         // If we have a stateful ColorStateList for the base color, use its
         // disabled state color, falling back to the default color
         disabledColor = baseColor.getColorForState(ThemeTintHelper.disabledStateSet,
                  baseColor.getDefaultColor());
      } else {
         // Else, let's attempt to get a alpha component from the theme and
         // apply it
         final TypedValue disabledAlphaValue = ThemeTintHelper.getTypedValue();
         context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, disabledAlphaValue, true);
         disabledColor = ThemeTintHelper.resolveAlphaColor(context, attrId, disabledAlphaValue.getFloat());
      }
      return disabledColor;
   }

   /**
    * Holds one view's tints: tintList for compound drawables and backgroundTint for the
    * background, plus a lazily created cache of resolved background tints.
    */
   public static class TintDelegate {

      private ColorStateList tintList;
      private ColorStateList backgroundTint;
      private WeakHashMap<Context, SparseArray<ColorStateList>> tintCache;

      public ColorStateList getBackgroundTint() {
         return backgroundTint;
      }

      public PorterDuff.Mode getTintMode() {
         // SRC_IN keeps the drawable's shape and replaces its color with the tint; no mode is
         // reported while no background tint is set.
         return backgroundTint != null ? PorterDuff.Mode.SRC_IN : null;
      }

      /**
       * Returns false for a LayerDrawable below API 17. It also returns false for a container or
       * wrapper when any drawable inside it fails the same test. Every other drawable counts as
       * tintable.
       */
      public static boolean canTint(Drawable d) {
         if (Build.VERSION.SDK_INT < 17 && d instanceof LayerDrawable) {
            return false;
         } else if (d instanceof DrawableContainer) {
            // If we have a DrawableContainer, let's traverse it's child
            // array
            // and see if any of them can not be tinted, and therefore
            // all
            // of them can't be tinted
            final Drawable.ConstantState constantState = d.getConstantState();
            if (constantState instanceof DrawableContainer.DrawableContainerState) {
               final DrawableContainer.DrawableContainerState drawableContainerState
                        = (DrawableContainer.DrawableContainerState) constantState;
               for (Drawable child : drawableContainerState.getChildren()) {
                  if (!canTint(child)) {
                     return false;
                  }
               }
            }
         } else if (d instanceof android.support.v4.graphics.drawable.WrappedDrawable) {
            return canTint(((android.support.v4.graphics.drawable.WrappedDrawable) d).getWrappedDrawable());
         } else if (d instanceof android.support.v7.graphics.drawable.DrawableWrapper) {
            return canTint(((android.support.v7.graphics.drawable.DrawableWrapper) d).getWrappedDrawable());
         } else if (d instanceof ScaleDrawable) {
            return canTint(((ScaleDrawable) d).getDrawable());
         }
         return true;
      }

      public Drawable applyTint(Drawable drawable) {
         if (tintList != null && drawable != null) {
            // Wrapping lets DrawableCompat tint on any API level. The bounds are set to the
            // intrinsic size because setCompoundDrawables uses each drawable's own bounds. Callers
            // must keep the returned drawable, which may differ from the argument.
            drawable = DrawableCompat.wrap(drawable);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            DrawableCompat.setTintList(drawable, tintList);
         }
         return drawable;
      }

      public void applyCompoundDrawablesTint(TextView view) {
         if (tintList != null && view != null) {
            boolean changed = false;
            Drawable[] dr = view.getCompoundDrawables();
            // The array holds the left, top, right and bottom drawables; the view is updated only
            // if at least one was present.
            for (int i = 0; i < dr.length; ++i) {
               if (dr[i] != null) {
                  dr[i] = applyTint(dr[i]);
                  changed = true;
               }
            }
            if (changed) {
               view.setCompoundDrawables(dr[0], dr[1], dr[2], dr[3]);
            }
         }
      }

      public void applyBackgroundTint(View view) {
         if (backgroundTint != null && view != null) {
            ViewCompat.setBackgroundTintList(view, backgroundTint);
         }
      }

      public void applyBackgroundFilter(View view) {
         final Drawable originalDrawable = view.getBackground();
         // This path runs only below API 21 and needs a non-null view. The filter is applied when
         // the background cannot be tinted, or when mutate returns the same drawable. mutate also
         // detaches the drawable's state from others built from the same resource.
         if (originalDrawable != null && Build.VERSION.SDK_INT < 21) {
            if (backgroundTint != null && (!canTint(originalDrawable) || originalDrawable.mutate() == originalDrawable)) {
               if (backgroundTint != null) {
                  // The color comes from the tint for the view's current drawable state.
                  originalDrawable.setColorFilter(
                           createTintFilter(backgroundTint, PorterDuff.Mode.SRC_IN, view.getDrawableState()));
               } else {
                  originalDrawable.clearColorFilter();
               }
               originalDrawable.invalidateSelf();
            }

         }
      }

      private static PorterDuffColorFilter createTintFilter(ColorStateList tint,
               PorterDuff.Mode tintMode, final int[] state) {
         if (tint == null || tintMode == null) {
            return null;
         }
         // States with no matching entry give a transparent color.
         final int color = tint.getColorForState(state, Color.TRANSPARENT);
         return AppCompatDrawableManager.getPorterDuffColorFilter(color, tintMode);
      }

      private void cacheTintList(Context c, int resId, ColorStateList cl) {
         if (tintCache == null) {
            tintCache = new WeakHashMap<>();
         }

         SparseArray<ColorStateList> contextTints = tintCache.get(c);
         if (contextTints == null) {
            contextTints = new SparseArray<>();
            tintCache.put(c, contextTints);
         }
         contextTints.append(resId, cl);
      }

      @Override
      public String toString() {
         return "";
      }

      private ColorStateList resolveTintList(Context c, int resId) {
         ColorStateList tint = getCachedTintList(c, resId);
         if (tint == null) {
            // Only these two drawables get a tint. Any other id gives null, which is not cached,
            // so the lookup repeats on each call.
            if (resId == R.drawable.theme_edit_text_compat) {
               tint = AppCompatResources.getColorStateList(c, R.color.theme_edit_text_compat);
            } else if (resId == R.drawable.theme_btn_check_bg) {
               final int color = ThemeTintHelper.resolveColor(c, R.attr.colorControlActivated);
               tint = android.content.res.ColorStateList.valueOf(color);
            }
            if (tint != null) {
               cacheTintList(c, resId, tint);
            }
         }
         return tint;
      }

      private void readTintAttributes(Context c, TypedArray a) {
         tintList = a.getColorStateList(R.styleable.ThemeDrawable_themeTint);
         if (a.hasValue(R.styleable.ThemeDrawable_android_background)) {
            // A background that is not a resource reference yields -1, which matches neither known
            // drawable.
            final int bgId = a.getResourceId(R.styleable.ThemeDrawable_android_background, -1);
            backgroundTint = resolveTintList(c, bgId);
            // An explicit tint attribute takes precedence; the background tint fills in only when
            // none was given.
            if (tintList == null && backgroundTint != null) {
               tintList = backgroundTint;
            }
         }
      }

      public void loadFromAttributes(Context c, AttributeSet attrs, int defStyleId) {
         final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable,
                  defStyleId, 0);
         readTintAttributes(c, a);
         a.recycle();
      }

      public void setBackgroundTint(View v, ColorStateList tint) {
         // The view must not be null, since applyBackgroundFilter reads its background directly.
         backgroundTint = tint;
         applyBackgroundFilter(v);
      }

      public void setTintMode(View v, PorterDuff.Mode mode) {

      }

      public void setTints(ColorStateList cl, TextView view) {
         // A null list leaves the view's current compound drawables as they are, because nothing
         // is applied without a tint list.
         setTintList(cl);
         applyCompoundDrawablesTint(view);
      }

      private ColorStateList getCachedTintList(Context c, int resId) {
         ColorStateList dr = null;
         if (tintCache != null) {
            final SparseArray<ColorStateList> contextTints = tintCache.get(c);
            if (contextTints != null) {
               dr = contextTints.get(resId);
            }
         }
         return dr;
      }

      private void setTintList(ColorStateList tintList) {
         this.tintList = tintList;
      }
   }
}
