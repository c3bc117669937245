/*
 * An AppCompat edit text that takes its font from a FontHelper text style and tints its compound
 * drawables and background through a ThemeTintHelper delegate. Both helpers are created and loaded
 * from the view's attributes after the super constructor returns. They are not created at all in
 * the layout editor, so the overrides must check the fields for null. Later calls to
 * setCompoundDrawables, setInputType and setTypeface go through the helpers.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.FontHelper;
import com.welvelia.android.theme.helper.ThemeTintHelper;

public class SFREditText extends AppCompatEditText
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFREditText.class);

    private FontHelper.ThemeTextStyle typefaceHelper = null;
    private ThemeTintHelper.TintDelegate tintHelper = null;

    public SFREditText(final Context context)
    {
        this(context, null);
    }

    public SFREditText(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public SFREditText(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        {
            initHelpers(context, attrs, defStyleAttr);
        }
    }

    /**
     * In each helper, the attributes are loaded before the helper is applied to this view, so the
     * first apply already uses the themed values.
     */
    private void initHelpers(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        final FontHelper.ThemeTextStyle fontHelper = new FontHelper.ThemeTextStyle();
        typefaceHelper = fontHelper;
        fontHelper.applyFromAttributes(context, attrs, defStyleAttr);
        fontHelper.applyTo(context, this);

        final ThemeTintHelper.TintDelegate newTintDelegate = new ThemeTintHelper.TintDelegate();
        tintHelper = newTintDelegate;
        newTintDelegate.loadFromAttributes(context, attrs, defStyleAttr);
        newTintDelegate.applyCompoundDrawablesTint(this);
        newTintDelegate.applyBackgroundTint(this);
    }

    /**
     * Valid only once initHelpers has run; tintHelper is null before that and in edit mode.
     */
    public void setColorFilter(final ColorStateList colorFilter)
    {
        tintHelper.setTints(colorFilter, this);
    }

    @Override
    public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom)
    {
        // When this runs before initHelpers, or in edit mode, tintHelper is null and the drawables
        // pass through untinted.
        final ThemeTintHelper.TintDelegate tint = tintHelper;
        if (tint != null)
        {
            super.setCompoundDrawables(tint.applyTint(left), tint.applyTint(top), tint.applyTint(right), tint.applyTint(bottom));
        }
        else
        {
            super.setCompoundDrawables(left, top, right, bottom);
        }
    }

    @Override
    public void setInputType(final int type)
    {
        // The base class handles the new type first, then the theme font is applied again over
        // whatever face that left.
        super.setInputType(type);
        if (!isInEditMode())
        {
            final FontHelper.ThemeTextStyle typefaceHelper = this.typefaceHelper;
            if (typefaceHelper != null)
            {
                typefaceHelper.applyTo(getContext(), this);
            }
        }
    }

    @Override
    public void setTypeface(final Typeface tf, final int style)
    {
        if (!isInEditMode())
        {
            final FontHelper.ThemeTextStyle typefaceHelper = this.typefaceHelper;
            if (typefaceHelper != null)
            {
                // The helper applies the requested face itself. The face goes straight to the base
                // class only if the helper throws. In edit mode, or with no helper, the call has
                // no effect.
                try
                {
                    typefaceHelper.applyTo(this, tf, style);
                }
                catch (RuntimeException e)
                {
                    super.setTypeface(tf, style);
                }
            }
        }
    }
}
