/*
 * An image view whose measured size comes from a ThemeDrawableReader.RatioSizer, so it keeps a set
 * width-to-height ratio. Outside the layout editor the sizer is read from attributes; inside it a
 * default RatioSizer is created. setImageBitmapAndRatio takes the ratio from the bitmap before
 * showing it.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.ThemeDrawableReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Une ImageView qui conserve un ratio de taille
 */
public class SFRConstantRatioImageView extends SFRImageView {

    private static final Logger LOG = LoggerFactory.getLogger(SFRConstantRatioImageView.class);

    private ThemeDrawableReader.RatioSizer ratioHelper  = null;


    public SFRConstantRatioImageView(Context context) {
        this(context, null);
    }

    public SFRConstantRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initTint(context, attrs, 0);
        } else {
            ratioHelper = new ThemeDrawableReader.RatioSizer();
        }
    }

    public SFRConstantRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            initTint(context, attrs, defStyle);
        } else {
            ratioHelper = new ThemeDrawableReader.RatioSizer();
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        ratioHelper = ThemeDrawableReader.fromAttributes(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizer turns the incoming specs into the pair passed on: dims[0] for width and
        // dims[1] for height.
        int[] dims = ratioHelper.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(dims[0], dims[1]);
    }

    public void setImageBitmapAndRatio(Bitmap bm) {
        // The ratio is set before the image, so any relayout that setImageBitmap triggers measures
        // with the new ratio.
        ratioHelper.setRatio(bm.getWidth(), bm.getHeight());
        setImageBitmap(bm);
    }
}
