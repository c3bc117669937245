package com.welvelia.android.theme.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SnappyRecyclerView extends RecyclerView {

    private static final Logger logger = LoggerFactory.getLogger(SnappyRecyclerView.class);

    /**
     * With a SnapPositionProvider layout manager, the velocity is turned into a target by
     * computeScrollOffset and passed to smoothScrollToPosition. The call is then always reported as
     * handled.
     */
    @Override
    public boolean fling(final int velocityX, int velocityY) {
        boolean wasFling;

        LayoutManager layoutManager = getLayoutManager();

        if (layoutManager instanceof SnapPositionProvider) {
            wasFling = true;

            int metricPos = ((SnapPositionProvider) layoutManager).computeScrollOffset(velocityX, velocityY);

            super.smoothScrollToPosition(metricPos);

        } else {
            wasFling = super.fling(velocityX, velocityY);

        }

        return wasFling;

    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        boolean flingEnded = super.onTouchEvent(e);
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof SnapPositionProvider) {
            // When a touch ends and no fling has moved the list, the provider's snap position is
            // passed to smoothScrollToPosition.
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                if (getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    smoothScrollToPosition(((SnapPositionProvider) layoutManager).getSnapPosition());
                }
            }
        }

        return flingEnded;
    }

    protected SnappyRecyclerView() {

        super(null);
    }

    public SnappyRecyclerView(final Context context) {
        super(context);
    }

    public SnappyRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public interface SnapPositionProvider {
        /**
         * Fling action.<br />
         * 
         * @param velocityX
         *            fling velocity x
         * @param velocityY
         *            fling velocity y
         * @return position of snap offset
         */
        int computeScrollOffset(final int velocityX, final int velocityY);

        /**
         * Find the snap position to release from a fling.<br />
         * This might be snappy animated when released.<br />
         * 
         * @return position of current index from top, or nearly
         */
        int getSnapPosition();

    }

    public static class SnappyLinearLayoutManager extends GridLayoutManager implements SnapPositionProvider {

        private static final double INFLEXION = 0.35f;
        /**
         * This evaluates to about 2.358, so the exponent used in getFlingDistance, rate / (rate -
         * 1), is about 1.736.
         */
        private static float decelerationRate = (float) (Math.log(0.78) / Math.log(0.9));
        private static double decelerationFactor = 0.84;
        private final double physicalCoeff;

        /**
         * Public constructor.
         *
         * @param context
         *            context the view is running in
         * @param columnCount
         *            number of columns
         * @param orientation
         *            orientation of layout
         * @param reverseLayout
         *            reversed layout ?
         */
        public SnappyLinearLayoutManager(final Context context, final int columnCount, final int orientation, final boolean reverseLayout) {

            super(context, columnCount, orientation, reverseLayout);

            // Calculate physical coefficient for fling operation
            // Magic number is the gravity in inches per second squared
            physicalCoeff = 386.0885886511961 //
                    * context.getResources().getDisplayMetrics().density //
                    * 160.0 //
                    * decelerationFactor;
        }

        /**
         * Taken from overscroller
         */
        private double getFlingDistance(final double velocity) {
            final double decelMinusOne = decelerationRate - 1.0;
            // The distance works out to friction * coeff * (0.35 * |v| / (friction *
            // coeff))^1.736. A velocity of 0 gives log(0) = -infinity, and so a distance of 0.
            return ViewConfiguration.getScrollFriction() * physicalCoeff * Math.exp((decelerationRate / decelMinusOne) * getFlingTimeFactor(velocity));
        }

        /**
         * Taken from overscroller
         */
        private double getFlingTimeFactor(final double velocity) {
            return Math.log((INFLEXION * Math.abs(velocity) / (ViewConfiguration.getScrollFriction() * physicalCoeff)));
        }

        @Override
        public int getSnapPosition() {
            int position = 0;
            // Returns 0 when there is no child.
            if (getChildCount() != 0) {
                View sampleView = getChildAt(0);
                int currentIndex = getPosition(sampleView);

                if (getOrientation() == LinearLayoutManager.VERTICAL) {
                    // If the sample view's top lies more than half its measured height from 0, the
                    // next row is chosen. With a height of 100 and a top of -60, the index goes
                    // up by one row (getSpanCount() items).
                    if (Math.abs(sampleView.getTop()) > sampleView.getMeasuredHeight() / 2) {
                        currentIndex += getSpanCount();
                    }
                    position = currentIndex;

                } else {
                    if (Math.abs(sampleView.getLeft()) > sampleView.getMeasuredWidth() / 2) {
                        currentIndex += getSpanCount();
                    }
                    position = currentIndex;

                }

            }
            return position;
        }

        /**
         * Fling action.<br />
         * Taken from OverScroller#fling(int startX, int velocityX, int minX, int maxX)
         *
         * @param velocityX
         *            fling velocity x
         * @param velocityY
         *            fling velocity y
         * @return position of snap offset
         */
        @Override
        public int computeScrollOffset(final int velocityX, final int velocityY) {
            int position = 0;
            if (getChildCount() != 0) {

                View sampleView = getChildAt(0);
                if (getOrientation() == LinearLayoutManager.VERTICAL) {
                    // Only the velocity component along the layout orientation is used. The other
                    // one is ignored.
                    position = computeTargetPosition(velocityY, sampleView.getTop(), sampleView.getHeight(), getPosition(sampleView));

                } else {
                    position = computeTargetPosition(velocityX, sampleView.getLeft(), sampleView.getWidth(), getPosition(sampleView));

                }
            }
            return position;
        }

        /**
         * Compute the target position where the list should be snapped into<br />
         *
         * @param velocity
         *            fling velocity
         * @param currentOffset
         *            top/left offset of first visible item
         * @param sampleSize
         *            height/width of item
         * @param offsetIndex
         *            index of first visible item
         * @return position of snap offset
         */
        private int computeTargetPosition(final int velocity, final int currentOffset, final int sampleSize, final int offsetIndex) {
            final double distance;

            final double absVelocity = Math.sqrt(velocity * velocity);

            int offsetItems = 0;
            // we should include current flinged view to the fling calculation logic,
            // so if current sample view shows less than current sample margin,
            // we should include the view as additional margin to calculate
            // the snap juncture
            if (velocity > 0) {
                // go forward
                final int absCurrentOffset = -currentOffset;
                // Forward: with an offset of -30, an item size of 100 and a fling of 170, the
                // distance is 200. offsetItems is then (int) 2.5 = 2 rows, and the target is
                // offsetIndex + 2 * getSpanCount().
                distance = getFlingDistance(absVelocity) + absCurrentOffset;

                offsetItems = (int) ((distance / sampleSize) + 0.5);
                // here we should include the current item and the distance
                // of scroll to next selected anchor as an additition to the flinging
                return Math.max(0, offsetIndex + offsetItems * getSpanCount());

            } else {
                // go backward, never before index 0
                final int absCurrentOffset = -(sampleSize + currentOffset);
                // Backward: with an offset of -30 the start is -70. A fling of 130 makes -200, and
                // (int) -2.5 truncates toward zero to -2.
                distance = -getFlingDistance(absVelocity) + absCurrentOffset;

                offsetItems = (int) ((distance / sampleSize) - 0.5);
                // The +1 makes up for measuring from the far edge. A velocity of 0 goes this way
                // and gives offsetIndex, since (int) -1.2 is -1. The result is never below 0.
                return Math.max(0, offsetIndex + (offsetItems + 1) * getSpanCount());
            }
        }

        @Override
        public void smoothScrollToPosition(final RecyclerView recyclerView, final State state, final int position) {

            LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                @Override
                public PointF computeScrollVectorForPosition(final int targetPosition) {

                    return SnappyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {

                    // At 320 dpi this returns 0.3125.
                    return 100f / displayMetrics.densityDpi;
                }

                @Override
                protected int getHorizontalSnapPreference() {
                    return 0;
                }

                @Override
                protected int getVerticalSnapPreference() {

                    return 0;
                }
            };

            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }

    }

}
