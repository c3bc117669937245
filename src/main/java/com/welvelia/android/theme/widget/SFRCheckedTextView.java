/*
 * A checked text view that gets theme text styling from FontHelper.ThemeTextStyle and tints its
 * left compound drawable with colors from the themeTint attribute, or later from setColorFilter.
 * applyTint wraps that drawable, sets the tint list and puts it back. drawableStateChanged keeps
 * the wrapped drawable's state in step with the view's, so the tint follows checked and other
 * state changes.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.FontHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Une spécialisation du {@link android.widget.TextView} qui permet d'imposer le style et
 * les ressources du thème
 */
public class SFRCheckedTextView extends AppCompatCheckedTextView {

    private static final Logger LOG = LoggerFactory.getLogger(SFRCheckedTextView.class);

    private FontHelper.ThemeTextStyle typefaceHelper          = null;

    /**
     * Gestion des tintes
     */
    private ColorStateList       tintColors;
    /**
     * The wrapped left drawable most recently installed by applyTint; drawableStateChanged does
     * nothing until it is set.
     */
    private Drawable             tintedDrawable    = null;


    public SFRCheckedTextView(Context context) {
        this(context, null);
    }

    public SFRCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkedTextViewStyle);
    }

    public SFRCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            initStyling(context, attrs, defStyle);
        }
    }

    private void applyTint() {
        boolean applyIt = false;
        // With no tint colors nothing is changed, so clearing the colors does not remove a tint
        // already applied.
        if (tintColors != null) {
            final Drawable[] compoundDrawables = getCompoundDrawables();
            if (compoundDrawables != null) {

                // Index 0 is the left drawable, in getCompoundDrawables' left, top, right, bottom
                // order.
                final Drawable d = compoundDrawables[0];
                if (d != null) {
                    // DrawableCompat.wrap lets setTintList work on versions before API 21.
                    Drawable newDrawable = DrawableCompat.wrap(d);
                    DrawableCompat.setTintList(newDrawable, tintColors);
                    tintedDrawable = newDrawable;
                    applyIt = true;
                }

                // Redessiner la drawable si elle a été modifiée
                if (applyIt) {
                    // Reinstalling with intrinsic bounds gives the wrapped drawable its bounds;
                    // the top, right and bottom drawables are passed back unchanged.
                    this.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable,
                            compoundDrawables[1], compoundDrawables[2],
                            compoundDrawables[3]);
                }

            }
        }
    }

    private void initStyling(Context context, AttributeSet attrs, int defStyle) {
        typefaceHelper = new FontHelper.ThemeTextStyle();
        typefaceHelper.applyFromAttributes(context, attrs, defStyle);
        typefaceHelper.applyTo(context, this);

        // Style des icones
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable,
                defStyle, 0);
        tintColors = styledAttributes.getColorStateList(R.styleable.ThemeDrawable_themeTint);
        styledAttributes.recycle();

        applyTint();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintedDrawable != null) {
            final int[] currentState = getDrawableState();
            // Copying the view's state onto the wrapped drawable makes its ColorStateList pick the
            // color for the current state; invalidate then redraws it.
            tintedDrawable.setState(currentState);
            invalidate();
        }
    }

    /**
     * Replaces the tint colors and runs applyTint at once; passing null leaves the current tint as
     * it is.
     */
    public void setColorFilter(ColorStateList colors) {
        tintColors = colors;
        applyTint();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (!isInEditMode() && typefaceHelper != null) {
            try {
                typefaceHelper.applyTo(this, tf, style);
            } catch (RuntimeException e) {
                super.setTypeface(tf, style);
            }
        }
    }
}
