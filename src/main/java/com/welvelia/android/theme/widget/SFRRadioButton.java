/*
 * An AppCompat radio button that takes its font from a FontHelper text style and tints its button
 * with a colour list built by ThemeTintHelper. It keeps its background tint in a TintDelegate,
 * which it also exposes through the support TintableBackgroundView interface. The helpers are
 * built after the super constructor and not at all in the layout editor. The tint-list getters and
 * setters use tintHelper without a null check, so they depend on initHelpers having run.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.TintableBackgroundView;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.FontHelper;
import com.welvelia.android.theme.helper.ThemeTintHelper;

public class SFRRadioButton extends AppCompatRadioButton implements TintableBackgroundView
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRRadioButton.class);

    private ThemeTintHelper.TintDelegate tintHelper = null;
    private FontHelper.ThemeTextStyle typefaceHelper;

    public SFRRadioButton(final Context context)
    {
        this(context, null);
    }

    public SFRRadioButton(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public SFRRadioButton(final Context context, final AttributeSet attrs, final int defStyleAttr)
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

        // The button tint goes through CompoundButtonCompat so that it takes effect on older API
        // levels as well.
        final ColorStateList colors = ThemeTintHelper.buildColorStateList(context);
        android.support.v4.widget.CompoundButtonCompat.setButtonTintList(this, colors);

        final ThemeTintHelper.TintDelegate tintHelper = new ThemeTintHelper.TintDelegate();
        this.tintHelper = tintHelper;
        tintHelper.loadFromAttributes(context, attrs, defStyleAttr);

        // From Lollipop on, the loaded background tint is not applied here. drawableStateChanged
        // still calls applyBackgroundFilter on every state change at any API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            tintHelper.applyBackgroundTint(this);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // The base constructor can change the drawable state before initHelpers runs, and the edit
        // mode skips initHelpers, so tintHelper may still be null here.
        if (tintHelper != null)
        {
            tintHelper.applyBackgroundFilter(this);
        }
    }

    @Override
    public ColorStateList getSupportBackgroundTintList()
    {
        // Valid only once initHelpers has run; tintHelper is null before that and in edit mode.
        return tintHelper.getBackgroundTint();
    }

    @Override
    public PorterDuff.Mode getSupportBackgroundTintMode()
    {
        return tintHelper.getTintMode();
    }

    @Override
    public void setSupportBackgroundTintList(final ColorStateList tintList)
    {
        tintHelper.setBackgroundTint(this, tintList);
    }

    @Override
    public void setSupportBackgroundTintMode(final PorterDuff.Mode tintMode)
    {
        tintHelper.setTintMode(this, tintMode);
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
