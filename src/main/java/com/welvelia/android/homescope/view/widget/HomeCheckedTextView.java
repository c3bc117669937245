/*
 * A checked text view that takes its font from FontHelper theme attributes and tints itself with a
 * colour state list from the ThemeDrawable styleable. Outside edit mode, construction runs
 * initTheme, which applies the font, reads the tint and creates the tint delegate.
 * drawableStateChanged then reapplies a stateful tint whenever the view's state, such as checked,
 * changes.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.FontHelper;
import com.welvelia.android.theme.helper.ThemeTintHelper;

public class HomeCheckedTextView extends AppCompatCheckedTextView {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HomeCheckedTextView.class);

    private ThemeTintHelper.TintDelegate tintHelper;

    private FontHelper.ThemeTextStyle themeHelper = null;

    private ColorStateList tint;

    public HomeCheckedTextView(Context context) {
        this(context, null);
    }

    public HomeCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkedTextViewStyle);
    }

    public HomeCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor theme setup is skipped, leaving themeHelper and tintHelper null,
        // which turns applyTint and setTypeface into no-ops.
        if(!isInEditMode()) {
            initTheme(context, attrs, defStyle);
        }
    }

    private void applyTint() {
        // tintHelper is null until initTheme creates it, so an earlier call does nothing.
        if (tintHelper != null) {
            tintHelper.setTints(tint, this);
        }
    }

    private void initTheme(Context context, AttributeSet attrs, int defStyle) {
        themeHelper = new FontHelper.ThemeTextStyle();
        themeHelper.applyFromAttributes(context, attrs, defStyle);
        themeHelper.applyTo(context, this);

        TypedArray ta = context.obtainStyledAttributes(attrs, pt.meo.android.smarthome.R.styleable.ThemeDrawable, defStyle, 0);
        // Index 1 of the ThemeDrawable styleable supplies the tint; the array is recycled right
        // after, as TypedArray requires.
        tint = ta.getColorStateList(1);
        ta.recycle();
        tintHelper = new ThemeTintHelper.TintDelegate();

        applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // If we're set to use a tint list, then re-apply the tints
        // to the view, since a state change may have affected the
        // state which the tint list uses
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    /**
     * Replaces the tint list and applies it at once; a stateful list is reapplied on later state
     * changes.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;

        applyTint();
    }

    @Override
    public void setTypeface(Typeface typeface, int i) {
        // With themeHelper null, in edit mode or before initTheme sets it, the call is ignored;
        // the superclass method runs only if applyTo throws a RuntimeException.
        if (!isInEditMode()) {
            if (themeHelper != null) {
                try {
                    themeHelper.applyTo(this, typeface, i);
                } catch (RuntimeException exception) {
                    // Fall back to a basic setTypeface
                    super.setTypeface(typeface , i);
                }
            }
        }
    }

}
