/*
 * Shows adapter items in a paged horizontal strip, with nbEltShown cells per page and a thin
 * separator between cells of the same page. refreshViews builds or updates one LinearLayout
 * container. Each adapter position maps to a child index that skips over separators, and an
 * existing child is reused when its recorded view type matches. Surplus children are then removed,
 * and a blank filler completes the last page. After a drag the touch handling snaps to a page
 * boundary, and a fling moves one page, keeping currentPage in step. The adapter's data-set
 * observer reruns refreshViews, and a width change empties the container so every cell is rebuilt
 * at the new size.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SensorSlideView extends HorizontalScrollView
{
    private static final Logger LOG = LoggerFactory.getLogger(SensorSlideView.class);

    /**
     * Page in view. Page p starts at scroll x = p * pageWidth.
     */
    private int currentPage = 0;

    private int nbEltShown = 2;

    private int pageWidth = 0;

    private final int separatorWidth;

    private final LinearLayout.LayoutParams separatorParams;

    private BaseAdapter adapter = null;

    private LinearLayout container = null;

    private GestureDetector gestureDetector;

    /**
     * The view type each bound child was created with, so bindCell hands a child back to the
     * adapter only when the types match. Entries are added but never removed here.
     */
    private final HashMap<View, Integer> viewTypes = new HashMap<View, Integer>();

    /** Observer on data sets changes. */
    protected final AdapterDataObserver dataObserver = new AdapterDataObserver();

    public SensorSlideView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.separatorWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.theme_separator_thickness);
        this.separatorParams = new LinearLayout.LayoutParams(separatorWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(false);
    }

    public SensorSlideView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.separatorWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.theme_separator_thickness);
        this.separatorParams = new LinearLayout.LayoutParams(separatorWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(false);
    }

    private static LinearLayout createContainer(Context context)
    {
        LinearLayout container = new LinearLayout(context);
        container.setAddStatesFromChildren(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(layoutParams);
        container.setOrientation(LinearLayout.HORIZONTAL);

        return container;
    }

    private void refreshViews()
    {
        if (container == null)
        {
            container = createContainer(SensorSlideView.this.getContext());
            SensorSlideView.this.addView(container);

            this.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // On a press, parents are stopped from intercepting horizontal drags; on
                    // release they are allowed to again.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        requestDisallowInterceptTouchEvent(true);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        requestDisallowInterceptTouchEvent(false);
                    }

                    // Only a fling is consumed by the detector. Drags fall through, so the scroll
                    // view moves normally until release.
                    if (gestureDetector.onTouchEvent(event))
                    {
                        return true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        // Division binds first, so the scroll position is shifted by one cell
                        // width and then rounded down to a page. For width 600 with 2 per page:
                        // scrollX 350 gives 650/600 = page 1 (x 600), while scrollX 250 gives
                        // 550/600 = page 0.
                        int scrollX = getScrollX();
                        int featureWidth = v.getMeasuredWidth();
                        int nbScreens = scrollX + featureWidth / nbEltShown;
                        int nbPage = nbScreens / featureWidth;
                        currentPage = nbPage;
                        int scrollTo = nbPage * featureWidth;

                        smoothScrollTo(scrollTo, 0);

                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            });
            Context context = this.getContext();

            SlideGestureListener slideGestureListener = new SlideGestureListener();

            gestureDetector = new GestureDetector(context, slideGestureListener);
        }
        // Runs first because the cell width depends on pageWidth. A width change also empties the
        // container, making childCount 0 so every cell and separator below is rebuilt.
        updatePageWidth();
        // Cells split the page width left after separators. For example, pageWidth 610, 2 per page
        // and 10 px separators give (610 - 10) / 2 = 300.
        int cellWidth = (pageWidth - (nbEltShown - 1)
                * separatorWidth) / nbEltShown;
        final int childCount = container.getChildCount();
        final int adapterCount = adapter.getCount();
        for (int pos = 0; pos < adapterCount; pos++)
        {
            int cellIndex = computeCellIndex(pos);
            bindCell(pos, cellIndex, cellWidth);
            // A separator follows every cell except the last on a page. It is only added when the
            // cell lies beyond the old children; separators already in place are kept.
            if ((pos + 1) % nbEltShown != 0 && cellIndex >= childCount)
            {
                Context context = this.getContext();
                View separator = new View(context);
                separator.setBackgroundResource(R.drawable.consommation_separateur);
                container.addView(separator, cellIndex + 1, separatorParams);
            }
        }

        // Removes everything from the end back to the index the next position would take. This
        // drops cells, separators and the old filler left from a previous, larger pass.
        for (int pos = childCount - 1; pos >= computeCellIndex(adapterCount); pos--)
        {
            container.removeViewAt(pos);
        }

        // The number of cells missing from the last page. For example, 5 items with 3 per page
        // gives (3 - 2) % 3 = 1, and a full last page gives 0.
        int emptySpaceCount = (nbEltShown - adapterCount % nbEltShown) % nbEltShown;
        if (emptySpaceCount > 0)
        {
            Context context = this.getContext();
            View child = new View(context);
            child.setLayoutParams(new LinearLayout.LayoutParams(emptySpaceCount * cellWidth + (emptySpaceCount - 1)
                    * separatorWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(child);
        }
        // Re-applies the current page's offset after the rebuild.
        this.smoothScrollTo(currentPage * pageWidth, 0);
    }

    private void bindCell(int pos, int cellIndex, int cellWidth)
    {
        int viewType = adapter.getItemViewType(pos);
        View child = container.getChildAt(cellIndex);

        if (child != null)
        {
            Integer existingViewType = viewTypes.get(child);
            // Reuse happens only when the old child was created for the same view type.
            if ((existingViewType != null) && (existingViewType == viewType))
            {
                // Reuse existing view
                child = adapter.getView(pos, child, container);
            }
            else
            {
                // Discard existing view
                child = adapter.getView(pos, null, container);
            }
            // Remove previous view (maybe not sync on dataset content)
            container.removeViewAt(cellIndex);
        }
        else
        {
            // no view existing, create
            child = adapter.getView(pos, null, container);
        }

        // Store the connection between view and viewtype
        viewTypes.put(child, viewType);

        // Add to the proper cell
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
        // The width is always forced to the cell width. The height comes from the adapter's params
        // when it set any, otherwise it is wrap-content.
        if (params == null)
        {
            params = new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else
        {
            params.width = cellWidth;
        }
        // The child is always removed and reinserted at the same index, even when the adapter
        // returned the very same view.
        container.addView(child, cellIndex, params);
    }

    private int computeCellIndex(int pos)
    {
        // Child index of a position, counting the separators before it. With 3 per page, positions
        // 0 to 3 map to 0, 2, 4 and 5: separators sit at 1 and 3, and none follows a page's last
        // cell.
        return ((pos + 1) * (nbEltShown - 1)) / nbEltShown + pos;
    }

    private void updatePageWidth()
    {
        int localPageWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        // Uses the inner width when it is positive and differs from the stored one. The else-if is
        // reached only when pageWidth is 0 and the view has no positive width yet, for example
        // before its first layout; the display width is then used.
        if (pageWidth != localPageWidth || pageWidth <= 0)
        {
            if (pageWidth != localPageWidth && localPageWidth > 0)
            {
                // width change
                pageWidth = localPageWidth;
                if (container != null)
                {
                    // Emptying the container makes refreshViews recreate every cell at the new
                    // width.
                    container.removeAllViews();
                }
            }
            else if ((pageWidth == 0 || localPageWidth != 0) && pageWidth == 0)
            {
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

                // Use Android defined width
                pageWidth = wm.getDefaultDisplay().getWidth();
                if (container != null)
                {
                    container.removeAllViews();
                }
            }
        }
    }

    public void scrollToItem(int pos)
    {
        // For example, item 5 with 2 per page scrolls to page 2, at x = 2 * pageWidth.
        currentPage = pos / nbEltShown;
        this.smoothScrollTo(currentPage * pageWidth, 0);
    }

    public BaseAdapter getAdapter()
    {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter)
    {
        // An equal adapter changes nothing. Otherwise the observer moves to the new adapter, all
        // content is dropped and rebuilt, and a null adapter leaves the view empty.
        if (this.adapter == null || (this.adapter != null && !this.adapter.equals(adapter)))
        {
            if (this.adapter != null)
            {
                this.adapter.unregisterDataSetObserver(dataObserver);
            }
            this.adapter = adapter;
            if (this.adapter != null)
            {
                this.adapter.registerDataSetObserver(dataObserver);
            }
            removeAllViews();
            container = null;
            if (this.adapter != null)
            {
                refreshViews();
            }
        }
    }

    private class SlideGestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY)
        {
            // Returning false leaves drags to the scroll view's own handling.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
        {
            boolean processed = false;
            if (e1 != null && e2 != null)
            {
                // A leftward swipe longer than 5 px at over 300 px/s advances the page, capped by
                // a page count of (count + 1) / nbEltShown. A matching rightward swipe goes back,
                // but never below page 0.
                if ((e1.getX() - e2.getX()) > 5 && Math.abs(velocityX) > 300)
                {
                    int width = getMeasuredWidth();

                    int nbPage = (adapter.getCount() + 1) / nbEltShown;
                    currentPage = currentPage < nbPage - 1 ? currentPage + 1 : nbPage;
                    smoothScrollTo(width * currentPage, 0);

                    processed = true;
                }
                else if (((e2.getX() - e1.getX()) > 5) && Math.abs(velocityX) > 300)
                {
                    int width = getMeasuredWidth();
                    currentPage = currentPage > 0 ? currentPage - 1 : 0;
                    smoothScrollTo(width * currentPage, 0);

                    processed = true;
                }
            }
            return processed;
        }
    }

    protected class AdapterDataObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            if (adapter == null)
            {
                SensorSlideView.this.removeAllViews();
            }
            else
            {
                refreshViews();
            }
        }
    }

    /**
     * @param nbElements
     *            number of items on one screen
     */
    public void setNbEltShown(int nbElements)
    {
        // Applies from the next refreshViews. The value must be at least 1, since cell and page
        // arithmetic divide by it.
        this.nbEltShown = nbElements;
    }

    public void setWidth(int dialog_width)
    {
        // Sets the page width directly, minus padding. updatePageWidth overrides it on the next
        // refresh if the laid-out inner width is positive and differs.
        pageWidth = dialog_width - this.getPaddingLeft() - this.getPaddingRight();
    }
}
