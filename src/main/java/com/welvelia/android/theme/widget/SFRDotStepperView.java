/*
 * Draws a horizontal row of maxCount copies of one dot drawable, centred in the padded area. The
 * dot at index page, or every dot up to it when includePrevious is set, is drawn in the selected
 * state. The constructor reads the flag, an optional tint list and the dot drawable from styled
 * attributes, and applyDrawable derives the dot width and step from that drawable. updateSize
 * turns the count and step into the minimum size, which onMeasure and onDraw both use. setMaxCount
 * triggers a new layout, while setPage only redraws.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;


/**
 * Simple View that show a succession of tiled dot with the selected one from {@link #setPage(int) page}.
 *
 * @see #setMaxCount(int)
 * @see #setPage(int)
 */
public class SFRDotStepperView extends View
{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRDotStepperView.class);

    protected boolean includePrevious; // when set, every dot up to the current page is selected
    protected int maxCount = 0;
    protected int page = 0;
    protected Drawable dot = null;
    protected ColorStateList dotTint = null;
    /**
     * Distance between the left edges of neighbouring dots: the width plus the spacing, rounded to
     * the nearest pixel. For a 20 px dot this is 0.5 + 20 + 9 = 29.5, truncated to 29.
     */
    protected int dotStep;
    protected int dotWidth;

    private int unusedIndex = 0;
    /**
     * Reused for every dot in onDraw, so drawing allocates no Rect.
     */
    private final Rect bounds = new Rect();

    public SFRDotStepperView(final Context context)
    {
        this(context, null);
    }

    public SFRDotStepperView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, R.attr.themeStyleStepper);
    }

    public SFRDotStepperView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);


        final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ThemeStepper, defStyleAttr, 0);

        includePrevious = values.getBoolean(R.styleable.ThemeStepper_themeIncludePrevious, false);
        dotTint = values.getColorStateList(R.styleable.ThemeStepper_themeStepColor);

        final Drawable drawable = values.getDrawable(R.styleable.ThemeStepper_themeStepDrawable);
        applyDrawable(drawable);

        values.recycle();
    }

    private void updateSize()
    {
        // The row is maxCount steps minus the one spacing after the last dot. With 3 dots of 20 px
        // this is 3 * 29 - 9 = 78, that is 3 * 20 + 2 * 9.
        setMinimumWidth(maxCount * dotStep - (int) getSpacing());
        if (dot != null)
        {
            setMinimumHeight(dot.getIntrinsicHeight());
        }
        requestLayout();
        invalidate();
    }

    private void applyDrawable(final Drawable drawable)
    {
        this.dot = drawable;
        if (drawable != null)
        {
            dotWidth = drawable.getIntrinsicWidth();
            // dotWidth must be set before this line because getSpacing reads it. With a null
            // drawable, both dotWidth and dotStep keep their previous values, which are 0 at
            // construction.
            dotStep = (int) (0.5f + (float) dotWidth + getSpacing());
        }
    }

    /**
     * Override point for subclasses. The shared bounds are already placed for one dot, and the
     * state and colour filter are already set on the drawable.
     */
    protected void drawDot(final Canvas canvas, final Rect bounds)
    {
        final Drawable dotDrawable = this.dot;
        dotDrawable.setBounds(bounds);
        dotDrawable.draw(canvas);
    }

    /**
     * Gap between dots as 45% of the dot width. Both applyDrawable and updateSize read it, so an
     * override changes both the step and the minimum width.
     */
    protected float getSpacing()
    {
        return 0.45f * (float) dotWidth;
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        final Drawable dotDrawable = this.dot;
        if (dotDrawable != null)
        {
            final Rect bounds = this.bounds;

            int top = getPaddingTop();
            int bottom = getHeight() - top - getPaddingBottom();
            int control = getSuggestedMinimumHeight();
            // Adds half the slack between the padded height and the minimum height to the top
            // padding. The >> operator binds weaker than -, so this is (bottom - control) >> 1.
            // For example, a height of 40 with no padding and a 20 px dot gives top = 10.
            bounds.top = top + (bottom - control >> 1);
            bounds.bottom = bounds.top + dotDrawable.getIntrinsicHeight();

            int left = getPaddingLeft();
            int right = getWidth() - left - getPaddingRight();
            control = getSuggestedMinimumWidth();
            // Centres the row in the same way horizontally. The +1 gives the extra pixel of an odd
            // slack to the left side: a slack of 5 becomes 6 >> 1 = 3.
            int start = left + (right + 1 - control >> 1);
            final boolean includePrevious = this.includePrevious;
            final int dotStep = this.dotStep;
            final int dotCount = this.maxCount;

            for (int i=0, dx = start; i<dotCount; i++, dx += dotStep)
            {
                final boolean selected;
                if (includePrevious)
                {
                    // With page 2, dots 0, 1 and 2 are selected. A negative page selects none, and
                    // a page past the end selects all.
                    selected = i <= page;
                }
                else
                {
                    selected = i == page;
                }
                // All dots share one drawable, so its state and filter must be set again for each
                // dot before it is drawn.
                dotDrawable.setState(selected ? SELECTED_STATE_SET : EMPTY_STATE_SET);

                if (dotTint != null)
                {
                    // SRC_IN keeps the dot's alpha but replaces its colour with the tint for that
                    // state. The list's default colour is used when no state entry matches.
                    dotDrawable.setColorFilter(dotTint.getColorForState(selected ? SELECTED_STATE_SET : EMPTY_STATE_SET, dotTint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
                }

                bounds.left = dx;
                bounds.right = dx + dotWidth;

                drawDot(canvas, bounds);
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setMaxCount(final int maxCount)
    {
        // An unchanged count skips the relayout and redraw.
        if (this.maxCount != maxCount)
        {
            this.maxCount = maxCount;
            updateSize();
        }
    }

    public void setPage(final int page)
    {
        // A page change only moves the selection, so the size is kept and only a redraw is
        // requested.
        if (this.page != page)
        {
            this.page = page;
            invalidate();
        }
    }

}
