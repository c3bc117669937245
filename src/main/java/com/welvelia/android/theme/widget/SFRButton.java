/*
 * A button whose text styling is handled by a FontHelper.ThemeTextStyle built from its XML
 * attributes and default style. Each setText passes the text through the helper's transform, and
 * setTypeface goes through the helper, falling back to the platform typeface when the helper
 * throws. The helper is not built in the layout editor, so there text is set unchanged.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.FontHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRButton extends AppCompatButton {
    private static final Logger LOG = LoggerFactory.getLogger(SFRButton.class);

    private FontHelper.ThemeTextStyle textHelper;

    public SFRButton(Context context) {
        this(context, null);
    }

    public SFRButton(Context context, AttributeSet attrs) {
        // The platform buttonStyle is the default, so a button with no style still picks up button
        // attributes.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public SFRButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            initStyling(context, attrs, defStyle);
        }
    }

    public void initStyling(Context context, AttributeSet attrs, int defStyle) {
        textHelper = new FontHelper.ThemeTextStyle();
        textHelper.applyFromAttributes(context, attrs, defStyle);
        textHelper.applyTo(context, this);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The TextView constructor can call setText before textHelper is assigned, so the null
        // check sends that first text through unchanged.
        if (!isInEditMode() && textHelper != null) {
            super.setText(textHelper.transform(text), type);
        } else {
            super.setText(text, type);
        }

    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (!isInEditMode() && textHelper != null) {
            try {
                textHelper.applyTo(this, tf, style);
            } catch (RuntimeException e) {
                super.setTypeface(tf, style);
            }
        }
    }

}
