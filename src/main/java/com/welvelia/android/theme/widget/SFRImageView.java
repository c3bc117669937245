package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;


/**
 * Custom class for {@link ImageView} with custom API for color filtering (tint)convenience.
 * <p/>
 * This class support a stateful tint (excluding the default {@link ImageView#setColorFilter(int, PorterDuff.Mode)}
 * which also requires a defined {@link PorterDuff.Mode mode}.
 */
public class SFRImageView extends AppCompatImageView
{
    private ColorStateList tint;

    public SFRImageView(final Context context)
    {
        this(context, null);
    }

    public SFRImageView(final Context context, final AttributeSet attrs)
    {
        // Tint attributes are read here with no default style attribute.
        super(context, attrs);
        if (!isInEditMode())
        {
            initTint(context, attrs, 0);
        }
    }

    public SFRImageView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        {
            initTint(context, attrs, defStyleAttr);
        }
    }

    private void applyTint()
    {
        // Null-safe, so image changes and construction can call it freely.
        if (tint != null)
        {
            setColorFilter(tint.getColorForState(getDrawableState(), 0));
        }
    }

    private void initTint(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable, defStyleAttr, 0);
        tint = values.getColorStateList(R.styleable.ThemeDrawable_themeTint);
        values.recycle();
        // Applied at once, so the first draw is tinted for the current state.
        applyTint();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Only a stateful tint can change colour when the state changes.
        if (tint != null && tint.isStateful())
        {
            applyTint();
        }
    }

    /**
     * Sets a tint color to be applied to the image.
     *
     * @param colorFilter Tint color to apply
     */
    public void setColorFilter(final ColorStateList colorFilter)
    {
        this.tint = colorFilter;
        // colorFilter must not be null.
        super.setColorFilter(colorFilter.getColorForState(getDrawableState(), 0));
    }

    @Override
    public void setImageResource(final int resId)
    {
        super.setImageResource(resId);
        // Re-applies the tint for the current state after the image changes.
        applyTint();
    }
}
