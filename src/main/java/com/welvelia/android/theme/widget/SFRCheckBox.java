/*
 * A checkbox that takes theme text styling from FontHelper.ThemeTextStyle and theme tinting from
 * ThemeTintHelper. The check mark's tint comes from ThemeTintHelper.buildColorStateList. The
 * background tint lives in a TintDelegate, which backs the TintableBackgroundView methods and
 * refilters the background on every drawable state change. initStyling creates every helper and is
 * skipped in the layout editor.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.TintableBackgroundView;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.FontHelper;
import com.welvelia.android.theme.helper.ThemeTintHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRCheckBox extends AppCompatCheckBox implements TintableBackgroundView {
    private static final Logger LOG = LoggerFactory.getLogger(SFRCheckBox.class);

    private ThemeTintHelper.TintDelegate tintHelper          = null;

    private FontHelper.ThemeTextStyle typefaceHelper;


    public SFRCheckBox(Context context) {
        this(context, null);
    }

    public SFRCheckBox(Context context, AttributeSet attrs) {
        // The default style comes from the app's own checkboxStyle attribute.
        this(context, attrs, R.attr.checkboxStyle);
    }

    public SFRCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            initStyling(context, attrs, defStyle);
        }
    }

    private void initStyling(Context context, AttributeSet attrs, int defStyle) {
        typefaceHelper = new FontHelper.ThemeTextStyle();
        typefaceHelper.applyFromAttributes(context, attrs, defStyle);
        typefaceHelper.applyTo(context, this);

        ColorStateList buttonTint = ThemeTintHelper.buildColorStateList(context);
        CompoundButtonCompat.setButtonTintList(this, buttonTint);

        tintHelper = new ThemeTintHelper.TintDelegate();
        tintHelper.loadFromAttributes(context, attrs, defStyle);
        // The initial background tint is applied here only below Lollipop; drawableStateChanged
        // still refilters it on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tintHelper.applyBackgroundTint(this);
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // tintHelper is null until initStyling runs, and it stays null in the layout editor.
        if (tintHelper != null) {
            tintHelper.applyBackgroundFilter(this);
        }
    }

    // TintableBackgroundView
    @Override
    public ColorStateList getSupportBackgroundTintList() {
        // These four methods use tintHelper with no null check, so they require initStyling to
        // have run, which happens only outside the layout editor.
        return tintHelper.getBackgroundTint();
    }

    @Override
    public PorterDuff.Mode getSupportBackgroundTintMode() {
        return tintHelper.getTintMode();
    }

    @Override
    public void setSupportBackgroundTintList(ColorStateList tint) {
        tintHelper.setBackgroundTint(this, tint);
    }

    @Override
    public void setSupportBackgroundTintMode(PorterDuff.Mode tintMode) {
        tintHelper.setTintMode(this, tintMode);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (!isInEditMode() && typefaceHelper != null) {
            try {
                // If the helper throws, the platform typeface is applied instead.
                typefaceHelper.applyTo(this, tf, style);
            } catch (RuntimeException e) {
                super.setTypeface(tf, style);
            }
        }
    }
}
