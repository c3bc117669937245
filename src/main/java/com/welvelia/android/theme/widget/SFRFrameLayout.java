/*
 * A frame layout that caps its measured width and height at optional limits, read from the
 * standard maxWidth and maxHeight attributes. It first measures normally. It measures a second
 * time, with an exact size, only when some dimension came out larger than its limit.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame Layout that provide attributes to define maximum height and width
 */
public class SFRFrameLayout extends FrameLayout
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRFrameLayout.class);

    /**
     * -1 means no limit; any value of 0 or more is a cap in pixels.
     */
    protected int maxHeight = -1;
    protected int maxWidth = -1;

    public SFRFrameLayout(Context context)
    {
        // This constructor reads no attributes, so both limits stay -1 unless they are set later.
        super(context);
    }

    public SFRFrameLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SFRFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray values = context.obtainStyledAttributes(attrs, MaxSizeAttrs.attrs, defStyle, 0);
        // Indexes 0 and 1 follow the order of MaxSizeAttrs.attrs. An attribute that is not set
        // keeps the -1 default.
        setMaxWidth(values.getDimensionPixelSize(0, maxWidth));
        setMaxHeight(values.getDimensionPixelSize(1, maxHeight));
        values.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean remeasure = false;

        if (maxWidth >= 0 && getMeasuredWidth() > maxWidth)
        {
            // Example: a limit of 300 and a measured width of 450 make the second pass run with
            // EXACTLY 300. A dimension within its limit keeps its original spec.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
            remeasure = true;
        }
        if (maxHeight >= 0 && getMeasuredHeight() > maxHeight)
        {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);
            remeasure = true;
        }
        if (remeasure)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Takes effect on the next measure pass; no layout is requested here.
     */
    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }

    private static final class MaxSizeAttrs
    {
        /**
         * The order matters, because the constructor reads width at index 0 and height at index 1.
         */
        static final int[] attrs = new int[]{android.R.attr.maxWidth, android.R.attr.maxHeight};
    }

}
