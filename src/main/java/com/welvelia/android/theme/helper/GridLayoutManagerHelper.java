/*
 * Provides a GridLayoutManager that recomputes its span count from the measured width, and an item
 * decoration that spreads horizontal spacing across the columns. The manager turns the requested
 * span count into a column width in pixels based on the screen width. On each measure it divides
 * the measured width by that column width and adds one. When the result changes, the new count
 * goes to a GridSpacingItemDecoration held by soft reference, if one is present, before
 * setSpanCount. The decoration itself also reads the span count again from the parent's
 * GridLayoutManager on every offset query.
 */
package com.welvelia.android.theme.helper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.SoftReference;

public class GridLayoutManagerHelper {
    //----------------------------------------------------------------------------------------------
    // Debug
    //----------------------------------------------------------------------------------------------
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(GridLayoutManagerHelper.class);

    //----------------------------------------------------------------------------------------------
    // Layout manager
    //----------------------------------------------------------------------------------------------

    public static class VariableGridLayoutManager extends GridLayoutManager {

        /**
         * Holds a column width in pixels, not a count, even though the constructors receive a span
         * count.
         */
        private final int columnSize;
        private SoftReference<GridSpacingItemDecoration> listenerRef;

        public VariableGridLayoutManager(Context context, int columnSize) {
            super(context, columnSize);
            // The superclass starts with the requested count as its span; computeColumns turns
            // that count into the pixel width used later in onMeasure.
            this.columnSize = computeColumns(context, columnSize);
        }


        public VariableGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            this.columnSize = computeColumns(context, spanCount);
        }

        public VariableGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            // With no count available here, it uses 1, so the column width is the full screen
            // width plus one pixel.
            this.columnSize = computeColumns(context, 1);
        }

        private static int computeColumns(Context context, int spanCount) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            display.getMetrics(displayMetrics);
            // For a screen 1080 px wide and spanCount 3, this gives 1080 / 3 + 1 = 361; a
            // spanCount of 0 throws ArithmeticException.
            return displayMetrics.widthPixels / spanCount + 1;
        }

        private int computeSpanCount(int width, int columnSize) {
            // With width 1080 and columnSize 361, this gives 1080 / 361 + 1 = 2 + 1 = 3, which
            // recovers the requested count at full screen width; a width of 0 gives 1.
            return (width / columnSize) + 1;
        }


        /**
         * After the superclass handling, a span count is derived from the size in widthSpec. When
         * it differs from getSpanCount(), the decoration is updated before setSpanCount so both use the same
         * count.
         */
        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

            super.onMeasure(recycler, state, widthSpec, heightSpec);
            // Only the size part of the spec is used; the measure mode is ignored, so an
            // UNSPECIFIED spec with size 0 yields one span.
            int width = View.MeasureSpec.getSize(widthSpec);

            int spanCount = computeSpanCount(width, columnSize);
            int currentSpanCount = getSpanCount();


            // Spans are changed only when the count differs, which avoids a relayout on every
            // measure pass.
            if (currentSpanCount != spanCount) {
                GridSpacingItemDecoration listener = null;
                // The reference may be unset, or the decoration may have been collected, so both
                // cases fall through to setSpanCount alone.
                if (listenerRef != null) {
                    listener = listenerRef.get();
                }
                if (listener != null) {
                    listener.setSpanCount(spanCount);
                }
                setSpanCount(spanCount);
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Decorations
    //----------------------------------------------------------------------------------------------

    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Replaced on each offset call whenever the parent uses a GridLayoutManager, so
         * setSpanCount only matters for other layout managers.
         */
        private int spanCount;
        private int spacing;
        private int topSpacing;
        /**
         * Treated as a flag: only the value 1 adds top spacing in orientation 0.
         */
        private int includeEdge;
        /**
         * Value 0 selects the inner-gaps-only layout; any other value selects the layout that also
         * spaces the outer edges.
         */
        private int orientation;


        public void setSpanCount(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // A position of -1 means RecyclerView.NO_POSITION, for example for a view being
            // removed, so it gets zero offsets.
            int position = parent.getChildAdapterPosition(view); // item position
            if (position == -1) {
                outRect.set(0, 0, 0, 0);
                return;
            }


            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            }

            // Because of the modulo, this assumes items fill rows in adapter order with one span
            // each; a spanCount of 0 throws ArithmeticException.
            int column = position % spanCount; // item column

            switch (orientation) {
                // With spacing 30 and 3 spans, columns 0, 1 and 2 get left/right values of 0/20,
                // 10/10 and 20/0, so each gap between items is 30 and the outer edges get none.
                case 0:
                    // column * ((1f / spanCount) * spacing)
                    outRect.left = spacing * column / spanCount;
                    // spacing - (column + 1) * ((1f / spanCount) * spacing)
                    outRect.right = spacing - (column + 1) * spacing / spanCount;

                    // add top margin to every row but the first
                    if (position >= spanCount && includeEdge == 1)  {
                        // The first row, positions below spanCount, keeps whatever top offset the
                        // Rect already held.
                        outRect.top = topSpacing;
                    }
                    break;
                default:
                    // Here spacing / spanCount is divided first, so with spacing 30 and 3 spans,
                    // columns 0, 1 and 2 get left/right values of 30/10, 20/20 and 10/30, which
                    // also spaces the outer edges.
                    outRect.left = spacing - column * (spacing / spanCount); // spacing - column * ((1f / spanCount) * spacing)
                    outRect.right = (column + 1) * (spacing / spanCount); // (column + 1) * ((1f / spanCount) * spacing)
                    outRect.bottom = 0;
                    // Every row, including the first, gets topSpacing in this case.
                    outRect.top = topSpacing;
                    break;

            }
        }
    }
}
