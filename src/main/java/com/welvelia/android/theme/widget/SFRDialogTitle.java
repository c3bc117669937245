/*
 * A dialog title that measures normally and, if the last line comes out ellipsized, switches to at
 * most two lines, applies the medium text appearance size and measures again. The Context given to
 * each constructor is kept for that style lookup.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRDialogTitle extends SFRTextView {
    private static final Logger LOG     = LoggerFactory.getLogger(SFRDialogTitle.class);

    private Context             context = null;

    public SFRDialogTitle(Context context) {
        super(context);
        this.context = context;
    }

    public SFRDialogTitle(Context context, AttributeSet atts) {
        super(context, atts);
        this.context = context;
    }

    public SFRDialogTitle(Context context, AttributeSet atts, int id) {
        super(context, atts, id);
        this.context = context;
    }

    // passage sur deux lignes si le titre est tronqué
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();

        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // A positive ellipsis count on the last line means the text was cut off.
                int ellipjsis = layout.getEllipsisCount(lines - 1);
                if (ellipjsis > 0) {
                    // on change de style
                    setSingleLine(false);
                    setMaxLines(2);
                    // Looks up DialogTitle's textSize with TextAppearance.Medium as the default
                    // style. A missing value gives 0, and in that case the current size is kept.
                    final TypedArray styledAttributes = context.obtainStyledAttributes(null,
                            R.styleable.DialogTitle, android.R.attr.textAppearanceMedium,
                            android.R.style.TextAppearance_Medium);
                    final int textSize = styledAttributes.getDimensionPixelSize(
                            R.styleable.DialogTitle_android_textSize, 0);
                    // Appliquer la taille par défaut
                    if (textSize != 0) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    styledAttributes.recycle();

                    // A second measure is needed because the first result was computed with the
                    // single-line layout; without it the measured size would not fit the two-line
                    // text.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

}
