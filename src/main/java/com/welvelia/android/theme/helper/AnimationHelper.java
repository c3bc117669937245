/*
 * Builds one-shot view animations whose lengths come from integer resources. The fade-in and
 * fade-out variants that take a view attach a VisibilityAnimationListener, which changes the
 * view's visibility and clickability when the animation starts and ends. The scale variants take
 * pivot coordinates in absolute pixels and either scale up from the given factors to full size or
 * shrink from full size down to them. createFadeOutScale plays an alpha fade and a shrink together
 * in one set that shares an interpolator and uses the fade-out duration.
 */
package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;


public class AnimationHelper {
    //----------------------------------------------------------------------------------------------
    // Debug
    //----------------------------------------------------------------------------------------------
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AnimationHelper.class);

    //----------------------------------------------------------------------------------------------
    // ANIMATIONS
    //----------------------------------------------------------------------------------------------
    public static Animation createFadeOut(Context context) {
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        // Uses the same duration resource as createScaleIn and createFadeIn, while the two
        // fade-out variants that end in a hidden or shrunk state use
        // theme_animator_fadeout_duration instead.
        fadeOutAnimation.setDuration(context.getResources().getInteger(R.integer.theme_animator_duration));
        fadeOutAnimation.setRepeatCount(0);
        return fadeOutAnimation;
    }

    public static Animation createScaleIn(Context context, int pivotX, int pivotY,
                                          float fromScaleX, float fromScaleY) {
        // Grows from the given factors to full size around a pivot in pixels, because ABSOLUTE
        // makes pivotX and pivotY pixel offsets from the view's left and top; for example
        // fromScaleX 0.5 and pivotX 100 start at half width, drawn toward x = 100.
        Animation scaleAnimation = new ScaleAnimation(fromScaleX, 1.0f,
                fromScaleY, 1.0f,
                Animation.ABSOLUTE, pivotX,
                Animation.ABSOLUTE, pivotY);
        scaleAnimation.setInterpolator(context, android.R.anim.linear_interpolator);
        scaleAnimation.setDuration(context.getResources().getInteger(R.integer.theme_animator_duration));
        // Keeps the final transform after the animation ends; without it the view would snap back
        // to its untransformed state.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(0);
        return scaleAnimation;
    }

    //----------------------------------------------------------------------------------------------
    // ANIMATIONS
    //----------------------------------------------------------------------------------------------
    public static Animation createFadeIn(View view) {
        // Stays null when view is null, so callers must check the result before starting it.
        Animation result = null;
        if (view != null) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(view.getContext().getResources().getInteger(R.integer.theme_animator_duration));
            fadeIn.setFillAfter(true);
            fadeIn.setRepeatCount(0);
            // The listener makes the view VISIBLE and clickable as soon as the fade starts, so a
            // view that was GONE can fade in.
            fadeIn.setAnimationListener(new VisibilityAnimationListener(view, true));
            result = fadeIn;
        }
        return result;
    }

    public static Animation createFadeOutScale(Context context, int pivotX, int pivotY,
                                               float fromScaleX, float fromScaleY) {
        // Passing true makes the children share the set's interpolator, so the linear interpolator
        // set below drives both the alpha and the scale.
        AnimationSet set = new AnimationSet(true);
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        set.addAnimation(alphaAnimation);
        // Mirrors createScaleIn: it goes from full size down to fromScaleX and fromScaleY around
        // the same kind of absolute pivot.
        Animation scaleAnimation = new ScaleAnimation(1.0f, fromScaleX, 1.0f, fromScaleY, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        set.addAnimation(scaleAnimation);
        set.setFillEnabled(true);
        set.setInterpolator(context, android.R.anim.linear_interpolator);
        // The set pushes this duration down to both child animations, so the fade and the shrink
        // finish together.
        set.setDuration(context.getResources().getInteger(R.integer.theme_animator_fadeout_duration));
        set.setFillAfter(true);
        set.setRepeatCount(0);
        return set;
    }

    public static Animation createFadeOutView(View w) {
        Animation result = null;
        if (w != null) {
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(w.getContext().getResources().getInteger(R.integer.theme_animator_fadeout_duration));
            fadeOut.setFillAfter(true);
            fadeOut.setRepeatCount(0);
            // The listener makes the view non-clickable at the start and GONE at the end, so it
            // takes no taps while fading and frees its layout space afterward.
            fadeOut.setAnimationListener(new VisibilityAnimationListener(w, false));
            result = fadeOut;
        }
        return result;
    }


    /**
     * Applies the visibility side of the fade helpers: visible = true shows the view when the
     * animation starts, and visible = false hides it when the animation ends.
     */
    public static class VisibilityAnimationListener implements Animation.AnimationListener {

        protected final View view;
        protected final boolean visible;

        public VisibilityAnimationListener(View v, boolean isVisible) {
            super();
            view = v;
            visible = isVisible;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // A null view is ignored, so the listener can be attached even when there is nothing
            // to toggle.
            if (view != null) {
                if (visible) {
                    view.setVisibility(View.VISIBLE);
                    view.setClickable(true);
                } else {
                    // While a fade-out runs, the view stays on screen but stops taking clicks
                    // until onAnimationEnd removes it.
                    view.setClickable(false);
                }
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only the hiding case acts at the end; a fade-in leaves the view in the state it was
            // given at the start.
            if (!visible && view != null) {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
