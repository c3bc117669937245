/*
 * A toggle button whose font comes from a FontHelper text style and whose button drawable is
 * tinted with a colour list read from the themeTint attribute. The tint and the last drawable
 * passed to setButtonDrawable are kept in fields. applyTint combines them, using the colour for
 * the current drawable state. It runs whenever either field changes, and on state changes when the
 * tint is stateful. Nothing is tinted until both fields are non-null.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.welvelia.android.theme.helper.FontHelper;

public class SFRToggleButton extends ToggleButton
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRToggleButton.class);

    private ColorStateList tint;

    /**
     * The last drawable given to setButtonDrawable; applyTint does nothing while it is null.
     */
    private Drawable buttonDrawable;

    private FontHelper.ThemeTextStyle typefaceHelper = null;

    public SFRToggleButton(final Context context)
    {
        this(context, null);
    }

    public SFRToggleButton(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public SFRToggleButton(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        {
            initHelpers(context, attrs, defStyleAttr);
        }
    }

    private void applyTint()
    {
        if (buttonDrawable != null && tint != null)
        {
            // Picks the colour for the current state, or 0 when no entry matches. SRC_ATOP paints
            // the colour only over the drawable's opaque pixels, so a colour of 0 leaves the
            // drawable looking unchanged.
            final int color = tint.getColorForState(getDrawableState(), 0);
            buttonDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
    }

    private void initHelpers(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        final FontHelper.ThemeTextStyle fontHelper = new FontHelper.ThemeTextStyle();
        typefaceHelper = fontHelper;
        fontHelper.applyFromAttributes(context, attrs, defStyleAttr);
        fontHelper.applyTo(context, this);

        // The tint is read here and applied to the current drawable. It is applied again on the
        // next setButtonDrawable, stateful state change or setColorFilter.
        final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable, defStyleAttr, 0);
        this.tint = values.getColorStateList(R.styleable.ThemeDrawable_themeTint);
        values.recycle();
        applyTint();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A non-stateful list gives the same colour in every state, so a state change needs no new
        // filter.
        if (tint != null)
        {
            if (tint.isStateful())
            {
                applyTint();
            }
        }
    }

    @Override
    public void setButtonDrawable(Drawable buttonDrawable)
    {
        // The base class receives the drawable first. Keeping it here lets later state changes and
        // tint changes recolour it.
        super.setButtonDrawable(buttonDrawable);
        this.buttonDrawable = buttonDrawable;
        applyTint();
    }

    /**
     * Sets a tint color to be applied to the image.
     *
     * @param colorFilter Tint color to apply
     */

    public void setColorFilter(final ColorStateList colorFilter)
    {
        // Replaces the tint and recolours the stored drawable at once. A null list makes applyTint
        // do nothing, so the previous filter stays on the drawable.
        this.tint = colorFilter;
        applyTint();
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
                // class only if the helper throws.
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
