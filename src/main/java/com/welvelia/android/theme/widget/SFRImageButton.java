package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;


public class SFRImageButton extends AppCompatImageButton
{
    private ColorStateList tint;

    public SFRImageButton(final Context context)
    {
        this(context, null);
    }

    public SFRImageButton(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public SFRImageButton(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        // In edit mode tint stays null and no state tinting happens.
        if (!isInEditMode())
        {
            initTint(context, attrs, defStyle);
        }
    }

    /**
     * Needs a non-null tint; its only caller checks first. 0 is used when no state matches.
     */
    private void applyTint()
    {
        setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void initTint(final Context context, final AttributeSet attrs, final int defStyle)
    {
        // The tint is read and applied once here. Later it is applied on a drawable state change or
        // through setColorFilter.
        final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable, defStyle, 0);
        this.tint = values.getColorStateList(R.styleable.ThemeDrawable_themeTint);
        values.recycle();
        if (tint != null)
        {
            applyTint();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        // Super runs first so getDrawableState reflects the new state.
        super.drawableStateChanged();
        if (tint != null)
        {
            // A non-stateful tint is applied once when read or by setColorFilter and needs no update here.
            if (tint.isStateful())
            {
                applyTint();
            }
        }
    }

    /**
     * Sets a tint color to be applied to the image.
     *
     * @param colorFilter Tint color to apply
     */
    public void setColorFilter(ColorStateList colorFilter)
    {
        this.tint = colorFilter;
        // colorFilter must not be null.
        super.setColorFilter(colorFilter.getColorForState(getDrawableState(), 0));
    }

}
