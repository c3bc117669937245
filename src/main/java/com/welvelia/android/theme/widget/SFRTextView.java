/*
 * An AppCompat text view that takes its font and a text transform from a FontHelper text style,
 * and tints its compound drawables through a ThemeTintHelper delegate. The helpers are created
 * after the super constructor and skipped in the layout editor. setCompoundDrawables, setText and
 * setTypeface each check for their helper, but setColorFilter assumes the delegate exists.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.FontHelper;
import com.welvelia.android.theme.helper.ThemeTintHelper;

public class SFRTextView extends AppCompatTextView
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRTextView.class);

    private FontHelper.ThemeTextStyle typefaceHelper = null;
    private ThemeTintHelper.TintDelegate tintHelper = null;

    public SFRTextView(final Context context)
    {
        this(context, null);
    }

    public SFRTextView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SFRTextView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        {
            initHelpers(context, attrs, defStyleAttr);
        }
    }

    private void initHelpers(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        final FontHelper.ThemeTextStyle fontHelper = new FontHelper.ThemeTextStyle();
        typefaceHelper = fontHelper;
        fontHelper.applyFromAttributes(context, attrs, defStyleAttr);
        fontHelper.applyTo(context, this);

        // Only the compound drawables are tinted; no background tint is applied.
        final ThemeTintHelper.TintDelegate newTintDelegate = new ThemeTintHelper.TintDelegate();
        tintHelper = newTintDelegate;
        newTintDelegate.loadFromAttributes(context, attrs, defStyleAttr);
        newTintDelegate.applyCompoundDrawablesTint(this);
    }

    /**
     * Valid only once initHelpers has run; tintHelper is null before that and in edit mode.
     */
    public void setColorFilter(final ColorStateList tint)
    {
        tintHelper.setTints(tint, this);
    }

    @Override
    public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom)
    {
        // When this runs before initHelpers, or in edit mode, tintHelper is null and the drawables
        // pass through untinted.
        final ThemeTintHelper.TintDelegate tint = this.tintHelper;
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
    public void setText(final CharSequence text, final BufferType type)
    {
        final FontHelper.ThemeTextStyle typefaceHelper = this.typefaceHelper;
        if (!isInEditMode() && typefaceHelper != null)
        {
            // The text is replaced by the helper's transform of it before the base class stores
            // it. Text set while the helper is null is stored unchanged.
            super.setText(typefaceHelper.transform(text), type);
        }
        else
        {
            super.setText(text, type);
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
