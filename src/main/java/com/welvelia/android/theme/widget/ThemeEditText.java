/*
 * An auto-complete text field that applies a theme font and tints through FontHelper and
 * ThemeTintHelper. Both helpers are created in initHelpers, which runs only outside the layout
 * editor. The setters below re-apply the font or tint when input type, typeface or compound
 * drawables change later, and fall back to plain behavior while the helpers are null.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;

import com.welvelia.android.theme.helper.FontHelper;
import com.welvelia.android.theme.helper.ThemeTintHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeEditText extends AppCompatAutoCompleteTextView {

    private static final Logger logger = LoggerFactory.getLogger(ThemeEditText.class);

    /**
     * Both stay null in edit mode and while the super constructor runs, because field initializers
     * run after it; every use checks for null except setColorFilter.
     */
    private FontHelper.ThemeTextStyle typefaceHelper = null;
    private ThemeTintHelper.TintDelegate tintHelper = null;

    public ThemeEditText(final Context context) {

        this(context, null);

    }

    public ThemeEditText(final Context context, final AttributeSet attrs) {

        // Falls back to the platform auto-complete style attribute when no style is given.
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);

    }

    public ThemeEditText(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        // Font and tint loading is skipped in the layout editor.
        if (!isInEditMode()) {
            // Load custom attributes
            initHelpers(context, attrs, defStyle);
        }

    }

    private void initHelpers(final Context ctx, final AttributeSet attrs, final int defStyle) {

        this.typefaceHelper = new FontHelper.ThemeTextStyle();
        this.typefaceHelper.applyFromAttributes(ctx, attrs, defStyle);

        // The font is applied right after its attributes are read, so the first draw already uses
        // it.
        this.typefaceHelper.applyTo(ctx, this);

        this.tintHelper = new ThemeTintHelper.TintDelegate();
        this.tintHelper.loadFromAttributes(ctx, attrs, defStyle);

        // Drawables set from XML before tintHelper existed were not tinted, so they are tinted
        // here together with the background.
        this.tintHelper.applyCompoundDrawablesTint(this);
        this.tintHelper.applyBackgroundTint((View) this);

    }

    public void setColorFilter(final ColorStateList color) {

        // Requires initHelpers to have run; in edit mode tintHelper is null here.
        this.tintHelper.setTints(color, this);
    }

    @Override
    public void setCompoundDrawables(final Drawable start, final Drawable top, final Drawable end, final Drawable bottom) {

        // Each drawable goes through applyTint once the helper exists; before that, the drawables
        // pass through untinted.
        if (this.tintHelper != null) {
            super.setCompoundDrawables(this.tintHelper.applyTint(start), this.tintHelper.applyTint(top), this.tintHelper.applyTint(end), this.tintHelper
                    .applyTint(bottom));

        } else {
            super.setCompoundDrawables(start, top, end, bottom);
        }
    }

    // Need to override this one as we want to handle case where input type is set AFTER
    // the Typeface is loaded.
    @Override
    public void setInputType(final int type) {

        super.setInputType(type);

        // Changing the input type can reset the typeface, so the theme font is applied again.
        if (!isInEditMode() && this.typefaceHelper != null) {
            this.typefaceHelper.applyTo(getContext(), this);
        }

    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {

        // In edit mode, or before the helper exists, the call does nothing; when the helper
        // throws, the requested typeface is set directly instead.
        if (!isInEditMode() && this.typefaceHelper != null) {
            try {
                this.typefaceHelper.applyTo(this, tf, style);
            } catch (final RuntimeException e) {
                super.setTypeface(tf, style);
            }
        }

    }

}
