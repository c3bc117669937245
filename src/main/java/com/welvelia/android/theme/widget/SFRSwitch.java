/*
 * A SwitchCompat whose text and font both go through a FontHelper text style. The helper is
 * created after the super constructor, and never in the layout editor. Until then, setText stores
 * text as given and setTypeface has no effect.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.FontHelper;

public class SFRSwitch extends SwitchCompat
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRSwitch.class);

    private FontHelper.ThemeTextStyle typefaceHelper = null;

    public SFRSwitch(final Context context)
    {
        this(context, null);
    }

    public SFRSwitch(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, R.attr.switchStyle);
    }

    public SFRSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        {
            initHelpers(context, attrs, defStyleAttr);
        }
    }

    /**
     * The helper is stored before use, and its attributes are loaded before it is applied to this
     * view.
     */
    private void initHelpers(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        final FontHelper.ThemeTextStyle fontHelper = new FontHelper.ThemeTextStyle();
        typefaceHelper = fontHelper;
        fontHelper.applyFromAttributes(context, attrs, defStyleAttr);
        fontHelper.applyTo(context, this);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type)
    {
        final FontHelper.ThemeTextStyle typefaceHelper = this.typefaceHelper;
        if (!isInEditMode() && typefaceHelper != null)
        {
            // The text is replaced by the helper's transform of it before the base class stores
            // it. Text set while the helper is null, such as during the base constructor, is
            // stored unchanged.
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
