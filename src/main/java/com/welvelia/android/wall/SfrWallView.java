/*
 * Shows an adapter-backed two-dimensional grid that draws each cell view's drawing-cache bitmap
 * through a Camera-built matrix instead of laying children out on screen. scrollX/scrollY hold the
 * content point shown at the view's centre. Touch drags move that point with half-rate rubber-band
 * overscroll; on release it either snaps to a cell centre using LinearScroller animations stepped
 * by SettleRunnable, or flings using FlingScroller stepped by scrollRunnable. dispatchDraw
 * recycles cells that leave the visible rectangle, binds views for newly visible positions through
 * cellGrid and cellRefCounts, and paints them. When motion stops, onEmpty updates the centred and
 * selected cell. The layout setters must run before the first onLayout, and the main view size
 * must be set before onSizeChanged.
 */
package com.welvelia.android.wall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.common.view.ScrollConfig;
import com.welvelia.android.adapter.GridAdapter;
import com.welvelia.android.adapter.TwoDimensionsAdapterView;
import com.welvelia.android.drawing.BitmapUtils;
import com.welvelia.android.errors.AppException;
import com.welvelia.android.util.math.MathUtils;

import app.input.PooledVelocityTracker;
import app.motion.scroll.FlingScroller;
import app.motion.scroll.LinearScroller;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.Stack;

public class SfrWallView extends TwoDimensionsAdapterView<GridAdapter> {

  /**
   * One drawn occurrence of a grid position. With looping, row and column are the logical position
   * and column may fall outside 0..columnCount-1, so several Cells can share one grid slot and its
   * view.
   */
  static final class Cell {

    /**
     * Null when the adapter returned no view for this position; drawing then skips the cell.
     */
    public View view;

    public int row;
    public int column;

    /**
     * Set only for bottom-row cells when reflection is on, so the reflection is built once per
     * binding; it is cleared whenever the Cell is rebound.
     */
    public Bitmap cachedBitmap;

  }

  /**
   * Frame loop for the LinearScroller animations (snaps and overscroll returns). It re-posts
   * itself until both scrollers finish, then clears scrollAnimating, reports onScrollEnd, and can
   * run onEmpty (centring) and onScrollSettled.
   */
  final class SettleRunnable implements Runnable {

    private final boolean centerAfterSettle;
    private final boolean notifyAfterSettle;

    /**
     * This form never calls onScrollSettled; it backs the two shared instances used by
     * animateScrollBy.
     */
    public SettleRunnable(final boolean center) {
      this.centerAfterSettle = center;
      this.notifyAfterSettle = false;
    }

    public SettleRunnable(final boolean center, final boolean notify) {
      this.centerAfterSettle = center;
      this.notifyAfterSettle = notify;
    }

    @Override
    public void run() {
      final LinearScroller horizontalScroller = SfrWallView.this.horizontalScroller;
      final LinearScroller verticalScroller = SfrWallView.this.verticalScroller;

      // Both scrollers are advanced on every frame, even one that never started, so finished
      // reports whether each axis is still moving.
      final boolean scrollingX = horizontalScroller.computeScrollOffset();
      final boolean scrollingY = verticalScroller.computeScrollOffset();

      if (scrollingX) {
        SfrWallView.this.scrollX = horizontalScroller.getCurrX();
      }
      if (scrollingY) {
        // The vertical scroller is started with scrollY as its only coordinate, so its getCurrX
        // value is the Y position.
        SfrWallView.this.scrollY = verticalScroller.getCurrX();
      }

      if (!scrollingX && !scrollingY) {
        SfrWallView.this.scrollAnimating = false;

        if (SfrWallView.this.scrollListener != null) {
          SfrWallView.this.scrollListener.onScrollEnd(SfrWallView.this);
        }

        if (this.centerAfterSettle) {
          onEmpty();
        }
        if (this.notifyAfterSettle) {
          // closing is true only when no centring was requested.
          onScrollSettled(!this.centerAfterSettle);
        }

      } else {
        // Redraw at the new offset and queue the next frame on the view's message queue.
        invalidate();
        post(this);
      }
    }
  }

  /**
   * Fling notifications: onFlingStart when a release turns into a fling, and onFlingCell with the
   * release velocities in pixels per second.
   */
  public interface OnWallFlingListener extends EventListener {

    void onFlingStart(SfrWallView view);

    void onFlingCell(SfrWallView view, int velocityX, int velocityY);
  }

  /**
   * Fired around LinearScroller animations, not around FlingScroller flings.
   */
  public interface OnWallScrollListener extends EventListener {

    void onScrollStart(SfrWallView view);

    void onScrollEnd(SfrWallView view);

  }

  /**
   * onTrackingStart fires when a drag first exceeds the touch slop; onTrackingEnd fires on release
   * of that drag.
   */
  public interface OnWallTrackingListener extends EventListener {

    void onTrackingStart(SfrWallView view);

    void onTrackingEnd(SfrWallView view);

  }

  static final String TAG = SfrWallView.class.getSimpleName();

  /**
   * Number of rows or columns treated as one snap unit; getScrollXForColumn and snapToCenter work
   * in groups of this size. Both stay 1 unless a subclass changes them.
   */
  protected int verticalScale = 1;
  protected int horizontalScale = 1;
  protected boolean verticalScrollingEnabled;
  protected boolean loopViewEnabled;
  protected boolean autoCenter;
  protected boolean centerHorizontallyOnLayout;
  /**
   * One-shot column fraction applied on the next onSizeChanged and then cleared.
   */
  protected Float horizontalCenterPosition;
  protected boolean alwaysCenterOnItem;
  protected boolean centerOnClick;
  /**
   * Full scrollable size in content pixels, recomputed by setAdapter and onDataSetChanged.
   */
  protected int contentWidth;
  protected int contentHeight;
  /**
   * Half the view size, floored; scroll positions are view centres, so these turn them into
   * visible edges.
   */
  protected int halfViewWidth;
  protected int halfViewHeight;
  /**
   * Row and column range painted on the last frame. Positions outside it are treated as needing a
   * binding, so resetting to MAX/MIN forces every visible position to load on the next draw.
   */
  protected int drawnTopRow;
  protected int drawnLeftColumn;
  protected int drawnBottomRow;
  protected int drawnRightColumn;
  /**
   * Content x shown at the view's horizontal centre; min/maxScrollX bound it except during
   * overscroll.
   */
  protected int scrollX;
  protected int minScrollX;
  protected int maxScrollX;
  /**
   * While true, invalidate and postInvalidate do nothing.
   */
  protected boolean inLayoutOperation;
  /**
   * Indexed by the value adapter.getItemId returns, like recycledViews.
   */
  protected Paint[] cellPaints;

  /**
   * Lets each draw call onEmpty and counts toward showing selection state.
   */
  protected boolean checkCenterChangeOnDraw = false;
  /**
   * Shared by getCellMatrix, which moves it and then moves it back on every call.
   */
  protected final Camera camera = new Camera();
  protected final Matrix cameraMatrix = new Matrix();
  protected final Matrix tempMatrix = new Matrix();

  /**
   * One stack of detached views per view type, indexed by adapter.getItemId(row, column), which
   * must therefore stay below getViewTypeCount.
   */
  private ArrayList<Stack<View>> recycledViews;
  /**
   * Cells bound on the last draw, in load order; a looping grid can hold several Cells for one
   * slot.
   */
  private LinkedList<Cell> visibleCells;
  /**
   * Indexed [gridRow][gridColumn]; the column index wraps modulo columnCount.
   */
  private Cell[][] cellGrid;
  /**
   * How many visible Cells share each slot's view; the view is recycled only when the count drops
   * to zero.
   */
  private int[][] cellRefCounts;

  /**
   * Obtained on the first touch event and recycled on release, except after a tap release.
   */
  private PooledVelocityTracker velocityTracker;
  /**
   * Set once a drag crosses a bound. overscrollTouch keeps the finger coordinate at that moment
   * and overscrollBound keeps the crossed bound, so further dragging moves at half rate from the
   * bound.
   */
  private boolean overScrolledX;
  private boolean overScrolledY;
  private int overscrollTouchX;
  private int overscrollTouchY;
  private int overscrollBoundX;
  private int overscrollBoundY;
  /**
   * True from ACTION_DOWN until the finger moves past the touch slop.
   */
  private boolean tapActive;
  /**
   * Half the smaller view dimension, recomputed in onSizeChanged and passed to every fling.
   */
  private int flingThreshold;
  /**
   * True when a touch landed during a fling or the gesture was cancelled; the release then snaps
   * instead of clicking.
   */
  private boolean flingCancelled;

  /**
   * Set by D-pad moves so onEmpty and scrollToCell keep the key-chosen selection; stopAllScrolling
   * clears it.
   */
  private boolean keyNavigating;

  protected int scrollY;
  protected int minScrollY;
  protected int maxScrollY;

  /**
   * Set by the first onLayout; after that the layout setters throw IllegalStateException.
   */
  protected boolean layoutDone = false;

  protected final float density;
  protected int backgroundColor;
  protected int mainViewWidth;
  protected int mainViewHeight;
  protected int horizontalPadding;
  protected int verticalPadding;
  /**
   * Vertical offset added to every row centre; the setter stores half of the value passed.
   */
  protected int centerPaddingBottom = 0;
  protected boolean reflectionEnabled;
  protected int reflectionHeight;
  protected int reflectionGap;
  protected boolean horizontalScrollingEnabled;

  /**
   * When false, cells leaving the visible area stay bound and keep their slot.
   */
  protected boolean releaseNonVisibleItems = true;

  /**
   * Replaced as a pair by setFrictionCoefficient.
   */
  FlingScroller horizontalFling;
  FlingScroller verticalFling;
  /**
   * Linear 500 ms snap animations and 800 ms overscroll returns run on these; SettleRunnable steps
   * them.
   */
  final LinearScroller horizontalScroller = new LinearScroller();
  final LinearScroller verticalScroller = new LinearScroller();

  /**
   * Captured on ACTION_DOWN. Drag positions are offsets from these, and a release that cannot move
   * to a cell returns to scrollStart.
   */
  protected int touchDownX;
  protected int touchDownY;
  protected int scrollStartX;
  protected int scrollStartY;
  /**
   * scrollAnimating covers LinearScroller animations and settling covers FlingScroller flings;
   * each blocks the invalidate in onDataSetChanged.
   */
  protected boolean scrollAnimating;
  protected boolean settling;
  /**
   * Cell under the touch-down point; when the touch missed every rendered cell, tapRow is -1 and
   * tapColumn is null.
   */
  protected int tapRow;
  protected Integer tapColumn;

  OnWallTrackingListener trackingListener;
  OnWallScrollListener scrollListener;
  OnWallFlingListener flingListener;

  /**
   * Pool of Cell objects reused by dispatchDraw so binding does not allocate a Cell per frame.
   */
  private final Stack<Cell> recycledCells = new Stack<Cell>();

  /**
   * Valid logical positions. maxRow -1 and maxColumn -1 mean an empty range, and looping sets the
   * column range to the full int range.
   */
  private int minRow = 0;
  private int maxRow = -1;
  private int minColumn = 0;
  private int maxColumn = -1;

  public SfrWallView(final Context context) {
    this(context, null);
  }

  public SfrWallView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Flings default to a friction coefficient of 0.025. The slop is squared once so the move test
   * compares squared distances without a square root. resetCentered can apply defaults here
   * because layoutDone is still false.
   */
  public SfrWallView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    horizontalFling = new FlingScroller(context, 0.025f);
    verticalFling = new FlingScroller(context, 0.025f);

    density = context.getResources().getDisplayMetrics().density;
    viewConfig = ScrollConfig.from(context);

    final int defSlop = viewConfig.getTouchSlop();
    touchSlopSquared = defSlop * defSlop;

    resetCentered();
  }

  /**
   * Sets the offset directly; nothing redraws or notifies here.
   */
  private void scrollToFraction(final float fraction) {
    scrollX = scrollXForFraction(fraction);
  }

  /**
   * Starts 500 ms linear animations only on axes with a non-zero distance. settle true posts
   * settleRunnable, which ends without centring; false posts settleAndCenterRunnable, which ends
   * in onEmpty.
   */
  private void animateScrollBy(
      final int startX, final int distanceX,
      final int startY, final int distanceY,
      final boolean settle) {

    final LinearScroller horizontalScroller = this.horizontalScroller;
    final LinearScroller verticalScroller = this.verticalScroller;

    if (distanceX != 0) {
      horizontalScroller.startScroll(startX, distanceX, 500);
    }

    if (distanceY != 0) {
      verticalScroller.startScroll(startY, distanceY, 500);
    }

    if (scrollListener != null) {
      scrollListener.onScrollStart(this);
    }

    if (settle) {
      post(settleRunnable);
    } else {
      post(settleAndCenterRunnable);
    }
    scrollAnimating = true;
  }

  /**
   * Measures the view exactly to the cell size and lays it out at the origin; its on-screen place
   * comes only from the cell matrix when its cache bitmap is drawn.
   */
  private static void measureAndLayout(final View view, final int w, final int h) {
    view.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    view.layout(0, 0, w, h);
  }

  /**
   * Pressed and selected are cleared so the next binding of this view starts without stale state.
   * A Cell without a view has nothing to return.
   */
  private void recycleCell(final Cell cell, final int type) {
    final View cellView = cell.view;
    if (cellView != null) {
      removeView(cellView);
      cellView.setPressed(false);
      cellView.setSelected(false);
      recycledViews.get(type).push(cellView);
    }
  }

  /**
   * Animates to the centre of the cell (or scale group) that contains the current offset, per
   * enabled axis, clamped to the bounds. Example with cell width 100, padding 2, scale 1 and no
   * view padding: stride 102, xPos 1, centeredX 52; scrollX 300 gives floorDiv(299, 102) = 2,
   * snappedX 52 + 204 = 256, and dX -44.
   */
  private void snapToCenter(final boolean snapX, final boolean snapY, final boolean settle,
      final boolean notify) {
    int dX = 0;
    int dY = 0;
    if (snapX) {
      final int cellWidth = (mainViewWidth + horizontalPadding) * horizontalScale;
      final int snapPadding = horizontalPadding >> 1;
      final int xPos = getPaddingLeft() + snapPadding;
      final int centeredX = (cellWidth >> 1) + xPos;
      // floorDiv keeps the cell index correct for offsets left of xPos, where plain division would
      // round toward zero.
      final int cellOffsetX = MathUtils.floorDiv(scrollX - xPos, cellWidth);
      final int snappedX = centeredX + (cellOffsetX * cellWidth);
      dX = MathUtils.clamp(snappedX, minScrollX, maxScrollX) - scrollX;
    }

    if (snapY) {
      final int cellHeight = (mainViewHeight + verticalPadding) * verticalScale;
      final int yPos = centerPaddingBottom + (verticalPadding >> 1);
      final int centeredY = (cellHeight >> 1) + yPos;
      final int cellOffsetY = MathUtils.floorDiv(scrollY - yPos, cellHeight);
      final int snappedY = centeredY + (cellOffsetY * cellHeight);
      dY = MathUtils.clamp(snappedY, minScrollY, maxScrollY) - scrollY;
    }

    // Nothing to animate, so centring runs immediately when notify asks for it.
    if ((dX == 0) && (dY == 0)) {
      if (notify) {
        onEmpty();
      }
    } else {
      animateScrollBy(scrollX, dX, scrollY, dY, settle);
    }
  }

  /**
   * Maps a fractional column index to an offset. Example with width 100, padding 2 and no view
   * padding: fraction 1.5 gives 50 + 2 + 153 = 205, midway between the centres of columns 1 (154)
   * and 2 (256).
   */
  private int scrollXForFraction(final float fraction) {
    final int scrollX;
    final int viewCenter = getPaddingLeft() + (mainViewWidth >> 1);
    final int snappedViewCenter = viewCenter + horizontalPadding;
    final int snapDelta = (int) ((mainViewWidth + horizontalPadding) * fraction);
    scrollX = MathUtils.clamp(snappedViewCenter + snapDelta, minScrollX, maxScrollX);
    return scrollX;
  }

  /**
   * Applies the default configuration with inLayoutOperation raised, so any invalidate during
   * setup is suppressed, and then restores the previous flag. MATCH_PARENT is stored as the main
   * view size, a value onSizeChanged rejects until real sizes are set.
   */
  private void resetCentered() {
    final boolean currentlyInLayout = this.inLayoutOperation;
    this.inLayoutOperation = true;
    setBackgroundColor(0);
    setHorizontalPadding(2);
    setVerticalPadding(2);
    setMainViewWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    setMainViewHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    setReflectionEnabled(false);
    setReflectionHeight(50);
    setReflectionGap(5);
    setHorizontalScrollingEnabled(true);
    setVerticalScrollingEnabled(true);
    setLoopViewEnabled(false);
    setAutoCenter(true);
    setHorizontalCenter(false);
    setHorizontalCenterPosition(null);
    this.inLayoutOperation = currentlyInLayout;
  }

  /**
   * With 4 columns the fraction is 1.5, which centres the gap between columns 1 and 2.
   */
  private void centerOnMiddleColumn() {
    final float middleColumn = ((float) columnCount - 1) / 2f;
    scrollToFraction(middleColumn);
  }

  /**
   * Chooses where to scroll after a tap on a cell that is not centred. The target column or row
   * shifts from the centred one by how far the cell lies beyond the drawn range, and by one when
   * only its rendered rectangle leaves the view. During key navigation the target is always
   * centred. Otherwise the move is kept only if the cell fits within half a view of the target
   * centre, and the view falls back to the drag start.
   */
  private void scrollToCell(final int row, final int column) {
    int dX;
    int dY;

    int newColumn = centeredColumn;
    int newRow = centeredRow;

    final RectF visibleRect = this.visibleRect;
    onPrepareCellLayout(row, column);
    computeCellRect(row, column);
    final Matrix cellMatrix = getCellMatrix(row, column);

    final RectF cellRenderRect = this.scratchRect;
    cellRenderRect.set(0, 0, getCellWidth(row, column), getCellHeight(row, column));

    // cellRenderRect becomes the cell's on-screen rectangle, compared against 0 and the view size;
    // cellRect stays in content coordinates and is compared against visibleRect.
    cellMatrix.mapRect(cellRenderRect);

    // Horizontal movements
    if ((cellRect.left < visibleRect.left) || (cellRenderRect.left < 0f)) {
      // Example: column equal to drawnLeftColumn gives centeredColumn - 1, a shift of one cell.
      newColumn = centeredColumn - (drawnLeftColumn - column) - 1;
    } else if ((cellRect.right > visibleRect.right) || (cellRenderRect.right > getWidth())) {
      newColumn = centeredColumn + (column - drawnRightColumn) + 1;
    }

    // Vertical movements
    if (cellRect.top < visibleRect.top) {
      newRow = centeredRow - (drawnTopRow - row) - 1;
    } else if (cellRect.bottom > visibleRect.bottom) {
      newRow = centeredRow + (row - drawnBottomRow) + 1;
    } else if (cellRenderRect.top < 0) {
      newRow = centeredRow - 1;
    } else if (cellRenderRect.bottom > getHeight()) {
      newRow = centeredRow + 1;
    }

    // Compute focus change based on target cell position
    if (keyNavigating) {
      // Center on target cell
      if (!horizontalScrollingEnabled || (newColumn == centeredColumn)) {
        dX = 0;
      } else {
        dX = getScrollXForColumn(newColumn) - scrollX;
      }

      if (!verticalScrollingEnabled || (newRow == centeredRow)) {
        dY = 0;
      } else {
        dY = getScrollYForRow(newRow) - scrollY;
      }

    } else {
      // Move to the new position only if the cell fits in it, otherwise go back to the scroll start
      if (horizontalScrollingEnabled) {
        if (newColumn != centeredColumn) {
          final int x = getScrollXForColumn(newColumn);
          final int dHalfWidth = halfViewWidth;
          if ((cellRect.left < x - dHalfWidth) || (cellRect.right > x + dHalfWidth)) {
            dX = scrollStartX - scrollX;
          } else {
            dX = x - scrollX;
          }
        } else {
          dX = scrollStartX - scrollX;
        }
      } else {
        dX = 0;
      }

      if (verticalScrollingEnabled) {
        if (newRow != centeredRow) {
          final int y = getScrollYForRow(newRow);
          final int dHalfHeight = halfViewHeight;
          if ((cellRect.top < y - dHalfHeight) || (cellRect.bottom > y + dHalfHeight)) {
            dY = scrollStartY - scrollY;
          } else {
            dY = y - scrollY;
          }
        } else {
          dY = scrollStartY - scrollY;
        }
      } else {
        dY = 0;
      }
    }

    // No movement: only key navigation needs onEmpty to refresh the centred cell here.
    if ((dX == 0) && (dY == 0)) {
      if (keyNavigating) {
        onEmpty();
      }
    } else {
      // Let's perform the move
      animateScrollBy(scrollX, dX, scrollY, dY, false);
    }
  }

  /**
   * A tap release clears the pressed state (with delay). After an interrupted fling or a cancel it
   * snaps to the nearest centre. A tap on a valid cell centres or scrolls to that cell and reports
   * a click with its bound view. A tap on no cell animates back to the drag start.
   */
  private void handleTouchRelease() {
    setIsATap(false);

    if (flingCancelled) {
      snapToCenter(true, true, false, true);
    } else {
      final int row = tapRow;
      final Integer column = tapColumn;
      if ((column != null)
          && (row >= minRow)
          && (row <= maxRow)
          && (column.intValue() >= minColumn)
          && (column.intValue() <= maxColumn)) {

        if (centerOnClick) {
          centerOnCell(row, column);
        } else {
          scrollToCell(row, column);
        }

        final TwoDimensionsAdapterView.OnItemClickedListener listener = onItemClickedListener;
        if (listener != null) {
          // onPrepareCell runs before every gridRow/gridColumn lookup in this class, so an
          // override sees the position first.
          onPrepareCell(row, column);
          final int x = gridColumn(row, column);
          final int y = gridRow(row, column);
          final Cell[] gridRow = cellGrid[y];
          if (gridRow[x] != null) {
            // The click reports the view from the grid slot, which a looping grid shares with
            // every column that wraps to it.
            listener.onItemClicked(this, gridRow[x].view, row, column);
          }
        }
      } else {
        final int dX = scrollStartX - scrollX;
        final int dY = scrollStartY - scrollY;
        animateScrollBy(scrollX, dX, scrollY, dY, false);
      }
    }
  }

  /**
   * The view passed on is null when the position has no bound view.
   */
  private void notifySelectionChanged(final int row, final int column) {
    final TwoDimensionsAdapterView.OnItemSelectedListener listener = onItemSelectedListener;
    if (listener != null) {
      final View view = getViewAt(row, column);
      listener.onItemSelected(this, view, row, column);
    }
  }

  /**
   * Looks up the view in cellGrid, so a looping column resolves to the view of its wrapped slot;
   * it does not bind a view.
   */
  private View getViewAt(final int row, final int column) {
    View view;
    onPrepareCell(row, column);
    final int x = gridColumn(row, column);
    final int y = gridRow(row, column);
    final Cell[] gridRow = cellGrid[y];

    final Cell cell = gridRow[x];
    if (cell != null) {
      view = cell.view;
    } else {
      view = null;
    }
    return view;
  }

  /**
   * previousSelectedRow/previousSelectedColumn are kept by the base class; nothing is reported
   * when the selection is unchanged.
   */
  private void notifySelectionIfMoved() {
    final int selectedRow = this.selectedRow;
    final int selectedColumn = this.selectedColumn;
    if ((this.previousSelectedRow != selectedRow) || (this.previousSelectedColumn
        != selectedColumn)) {
      if (shouldShowSelection()) {
        postInvalidate();
      }
      notifySelectionChanged(selectedRow, selectedColumn);
    }
  }

  /**
   * Selection is shown with key focus outside touch mode, when draws check the centre, or when a
   * selection listener exists.
   */
  private boolean shouldShowSelection() {
    return (hasFocus() && !isInTouchMode())
        || this.checkCenterChangeOnDraw
        || (onItemSelectedListener != null);
  }

  /**
   * On true it recomputes the touched cell and presses its view. On false the unpress is posted
   * after the pressed-state duration, so the feedback stays visible that long after release.
   */
  private void setIsATap(boolean tap) {
    tapActive = tap;
    if (tap) {
      updateTouchedCell();
    }
    final int row = tapRow;
    final Integer column = tapColumn;
    if ((column != null)
        && (row >= minRow)
        && (row <= maxRow)
        && (column.intValue() >= minColumn)
        && (column.intValue() <= maxColumn)) {

      final View cellView = getViewAt(row, column);

      if (cellView != null) {
        if (tap) {
          cellView.setPressed(true);
        } else {
          cellView.postDelayed(new Runnable() {
            @Override
            public void run() {
              cellView.setPressed(false);
              cellView.invalidate();
              SfrWallView.this.invalidate();
            }
          }, ScrollConfig.getPressedStateDuration());
        }
      }
    }
  }

  /**
   * Centre offset of the scale group holding column, clamped. Example with width 100, padding 2,
   * scale 1: 52 + 102 * column. With scale 2, column 3 gives 103 + 102 * 2 = 307, the middle of
   * columns 2 and 3.
   */
  protected int getScrollXForColumn(final int column) {
    final int cellWidth = mainViewWidth + horizontalPadding;
    final int deltaHorizontal = horizontalPadding + (horizontalScale * cellWidth);
    return MathUtils.clamp(
      getPaddingLeft() + (deltaHorizontal >> 1) + cellWidth * (column - MathUtils
        .floorMod(column, horizontalScale)),
      minScrollX,
      maxScrollX);
  }

  /**
   * Rebuilds the bindings for the adapter's new row and column counts. Every visible Cell releases
   * its slot; a view whose count reaches zero is recycled under the new adapter's type when its
   * row still exists, and is only detached otherwise. New arrays, content size, bounds and offsets
   * follow, keeping the same centred cell.
   */
  @Override
  protected void onDataSetChanged() {
    final GridAdapter adapter = this.adapter;
    if (adapter == null) {
      invalidate();
    } else {
      final int newColumnCount = adapter.getColumnCount();
      final int newRowCount = adapter.getRowCount();

      // Recycle
      final LinkedList<Cell> visibleCells = this.visibleCells;
      final Stack<Cell> recycledCells = this.recycledCells;
      final int[][] cellRefCounts = this.cellRefCounts;
      final int len = visibleCells.size();
      for (int pos = 0; pos < len; pos++) {
        final Cell cell = visibleCells.get(pos);
        final int row = cell.row;
        final int column = cell.column;
        onPrepareCell(row, column);
        final int x = gridColumn(row, column);
        final int y = gridRow(row, column);
        // When several Cells share a slot, only the last one to release it recycles the view.
        if (--cellRefCounts[y][x] <= 0) {
          if (row < newRowCount) {
            recycleCell(cell, adapter.getItemId(row, column));
          } else if (cell.view != null) {
            removeView(cell.view);
          }
        }
        // The Cell goes back to the pool whether or not its view was recycled.
        cell.view = null;
        recycledCells.push(cell);
      }
      columnCount = newColumnCount;
      rowCount = newRowCount;
      this.visibleCells = new LinkedList<Cell>();
      this.cellGrid = new Cell[rowCount][columnCount];
      this.cellRefCounts = new int[rowCount][columnCount];

      // Update some parameters
      contentWidth =
        (columnCount * mainViewWidth) + (horizontalPadding * (columnCount + 1)) + getPaddingLeft()
          + getPaddingRight();
      contentHeight = (rowCount * mainViewHeight)
        + (verticalPadding * (rowCount + 1))
        + (isReflectionEnabled() ? this.reflectionHeight : 0);

      minRow = 0;
      maxRow = rowCount - 1;

      if (this.loopViewEnabled) {
        minColumn = Integer.MIN_VALUE;
        maxColumn = Integer.MAX_VALUE;
      } else {
        minColumn = 0;
        maxColumn = columnCount - 1;
      }

      // Forces the next draw to bind every visible position into the new grid.
      drawnLeftColumn = drawnTopRow = Integer.MAX_VALUE;
      drawnBottomRow = drawnRightColumn = Integer.MIN_VALUE;

      updateHalfSize();
      updateScrollBounds();
      centerOnCurrentCell();

      // Running animations redraw every frame, so only a static view is invalidated here.
      if (!inLayoutOperation && !settling && !scrollAnimating) {
        invalidate();
      }
    }
  }

  /**
   * Detaches the view bound at a position and empties its slot. The reference counts, visible list
   * and drawn range are reset so the next draw binds every visible position again. The removed
   * view is not put on a recycle stack.
   */
  public void removeCell(final int row, final int column) {
    if ((row >= minRow)
        && (row <= maxRow)
        && (column >= minColumn)
        && (column <= maxColumn)
        && (this.cellGrid != null)) {

      onPrepareCell(row, column);
      final int x = gridColumn(row, column);
      final int y = gridRow(row, column);
      final Cell cell = cellGrid[y][x];
      if (cell != null) {
        cellGrid[y][x] = null;
        final View view = cell.view;
        if (view != null) {
          removeView(view);
        }

        this.cellRefCounts = new int[rowCount][columnCount];
        this.visibleCells = new LinkedList<Cell>();

        this.drawnLeftColumn = this.drawnTopRow = Integer.MAX_VALUE;
        this.drawnBottomRow = this.drawnRightColumn = Integer.MIN_VALUE;

        postInvalidate();
      }
    }
  }

  /**
   * Hook for subclasses to change how a cell bitmap is painted; the matrix is the shared one from
   * getCellMatrix.
   */
  protected void drawCellBitmap(
      final int row, int column, Canvas canvas, Bitmap bitmap, Matrix matrix, Paint paint) {
    canvas.drawBitmap(bitmap, matrix, paint);
  }

  /**
   * Empty hooks called from onTouchEvent: onTouchStart on every ACTION_DOWN, and onTouchMoved on
   * horizontal drags that are not overscrolled.
   */
  protected void onTouchStart(MotionEvent event) {

  }

  /**
   * closing is false after a tap release and true after a drag that settled without fling or
   * overscroll.
   */
  protected void onScrollSettled(boolean closing) {

  }

  /**
   * Selects the cell holding the current offset, clamped to the valid range. Example: scrollY 256
   * with stride 102 selects row 2. The grid argument is not read.
   */
  protected void updateSelectionFromScroll(final Cell[][] grid) {
    int touchedRow = Math.max(minRow, Math.min(maxRow, MathUtils.floorDiv(scrollY, (mainViewHeight + verticalPadding))));
    int touchedColumn = Math.max(minColumn, Math.min(maxColumn, MathUtils.floorDiv(scrollX - getPaddingLeft(), (mainViewWidth + horizontalPadding))));

    if ((maxRow >= minRow) && (maxColumn >= minColumn)
        && (touchedRow != -1) && (touchedColumn != -1)) {
      setSelectedRow(touchedRow);
      setSelectedColumn(touchedColumn);

      if (shouldShowSelection()) {
        postInvalidate();
      }
      notifySelectionChanged(touchedRow, touchedColumn);
    }
  }

  /**
   * Same as getScrollXForColumn, shifted by centerPaddingBottom. Example with height 100, padding
   * 2, scale 1: centerPaddingBottom + 52 + 102 * row.
   */
  protected int getScrollYForRow(final int row) {
    final int cellHeight = mainViewHeight + verticalPadding;
    final int deltaVertical = verticalPadding + (verticalScale * cellHeight);
    return MathUtils.clamp(centerPaddingBottom + (deltaVertical >> 1) + cellHeight * (row - MathUtils
      .floorMod(row, verticalScale)),
      minScrollY,
      maxScrollY);
  }

  /**
   * Runs when motion stops. It derives the centred cell from the offset, as in
   * updateSelectionFromScroll, updates centred and (unless key navigating) selected row and
   * column, and reports a changed selection. Example: scrollX 256, no left padding, stride 102
   * gives column 2.
   */
  @Override
  protected void onEmpty() {
    int newRow = Math.max(minRow, Math.min(maxRow, MathUtils.floorDiv(scrollY, (mainViewHeight + verticalPadding))));
    int newColumn = Math.max(minColumn, Math.min(maxColumn, MathUtils.floorDiv(scrollX - getPaddingLeft(), (mainViewWidth + horizontalPadding))));

    if (newRow != centeredRow) {
      setCenteredRow(newRow);
    }
    if (newColumn != centeredColumn) {
      setCenteredColumn(newColumn);
    }
    // During key navigation onKeyDown has already set the selection, which must not be replaced by
    // the scroll position.
    if (!keyNavigating) {
      setSelectedRow(newRow);
      setSelectedColumn(newColumn);
    }

    // Leaves cellRect holding the centred cell for later reads.
    computeCellRect(newRow, newColumn);

    if (!keyNavigating && (maxRow >= minRow) && (maxColumn >= minColumn)) {
      notifySelectionIfMoved();
    }
  }

  protected void notifyFlingPosition(final int velocityX, final int velocityY) {
    final OnWallFlingListener listener = flingListener;
    if (listener != null) {
      listener.onFlingCell(this, velocityX, velocityY);
    }
  }

  protected void onTouchMoved(MotionEvent event) {
  }

  /**
   * Identity mapping; subclasses may map positions to a different storage row.
   */
  protected int gridRow(final int row, final int column) {
    return row;
  }

  /**
   * Wraps looping columns into the grid: column -1 with 4 columns maps to 3, and column 5 to 1.
   */
  protected int gridColumn(final int row, final int column) {
    return MathUtils.floorMod(column, columnCount);
  }

  /**
   * Discards all bindings and children and redraws. Detached views are not pushed onto the recycle
   * stacks, so the next draw asks the adapter without a convertView.
   */
  public void reset() {
    this.cellGrid = new Cell[rowCount][columnCount];
    this.cellRefCounts = new int[rowCount][columnCount];
    this.visibleCells = new LinkedList<Cell>();

    this.drawnLeftColumn = this.drawnTopRow = Integer.MAX_VALUE;
    this.drawnBottomRow = this.drawnRightColumn = Integer.MIN_VALUE;

    removeAllViews();
    postInvalidate();
  }

  /**
   * Paints one frame. It drops Cells that left the visible area, binds views for positions that
   * entered it, draws every visible cell's cache bitmap through its matrix, records the drawn
   * range, and on the first frame after setAdapter syncs selection with the offset.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    final int backgroundColor = this.backgroundColor;
    if (backgroundColor != 0) {
      canvas.drawColor(backgroundColor);
    }

    final GridAdapter adapter = this.adapter;
    if (adapter == null) {
      return;
    }

    final RectF visibleRect = this.visibleRect;
    final LinkedList<Cell> visibleCells = this.visibleCells;
    final ArrayList<Stack<View>> recycledViews = this.recycledViews;
    final Stack<Cell> recycledCells = this.recycledCells;
    final Cell[][] cellGrid = this.cellGrid;
    final int[][] cellRefCounts = this.cellRefCounts;

    final int scrollX = this.scrollX;
    final int scrollY = this.scrollY;
    final int halfViewWidth = this.halfViewWidth;
    final int halfViewHeight = this.halfViewHeight;
    // Visible area in content coordinates, centred on the scroll offset.
    visibleRect.set(scrollX - halfViewWidth, scrollY - halfViewHeight, scrollX
      + halfViewWidth, scrollY + halfViewHeight);

    // Remove outlying cells
    for (int pos = 0; pos < visibleCells.size(); pos++) {
      final Cell cell = visibleCells.get(pos);
      final int row = cell.row;
      final int column = cell.column;
      computeCellRect(row, column);
      onPrepareCell(row, column);
      final int x = gridColumn(row, column);
      final int y = gridRow(row, column);
      if (!releaseNonVisibleItems || RectF.intersects(cellRect, visibleRect)) {
        // Kept Cells re-register their slot, which re-links a slot emptied by a shared Cell's
        // release.
        cellGrid[y][x] = cell;
      } else {
        visibleCells.remove(cell);
        pos--;
        if (--cellRefCounts[y][x] <= 0) {
          recycleCell(cell, adapter.getItemId(row, column));
          cellGrid[y][x] = null;
        }
        cell.view = null;
        recycledCells.push(cell);
      }
    }

    final int dX = mainViewWidth + horizontalPadding;
    final int dY = mainViewHeight + verticalPadding;

    // The +1 and the padding -1 leave out rows and columns whose only overlap is the padding gap
    // or an edge pixel. Example with stride 102, vertical padding 2 and a visible range from 0 to
    // 600: rows floorDiv(1, 102) = 0 through floorDiv(597, 102) = 5.
    final int beginRow = Math.max(minRow, MathUtils.floorDiv((int) visibleRect.top + 1, dY));
    final int beginColumn = Math.max(minColumn, MathUtils.floorDiv(
        (int) visibleRect.left + 1 - getPaddingLeft(),
        dX));
    final int endRow = Math.min(maxRow, MathUtils.floorDiv(
        (int) (visibleRect.bottom - verticalPadding - 1),
        dY));
    final int endColumn = Math.min(maxColumn, MathUtils.floorDiv(
        (int) visibleRect.right - horizontalPadding - 1 - getPaddingLeft(),
        dX));

    for (int row = beginRow; row <= endRow; row++) {
      for (int column = beginColumn; column <= endColumn; column++) {
        // Positions inside last frame's drawn range are already bound; anything outside needs a
        // Cell this frame.
        final boolean load = (row < drawnTopRow)
            || (row > drawnBottomRow)
            || (column < drawnLeftColumn)
            || (column > drawnRightColumn);

        onPrepareCell(row, column);
        final int y = gridRow(row, column);
        final int x = gridColumn(row, column);
        final int type = adapter.getItemId(row, column);
        final Cell cell;

        if (load) {
          final Cell visibleCell = cellGrid[y][x];
          // The slot already holds a view, from another Cell at a wrapped column or from a kept
          // Cell, so the new Cell shares that view and increments the count instead of asking the
          // adapter.
          if (visibleCell != null) {
            // There is already a cell bound to the wanted position
            // -> move its reference to the right position.
            if (recycledCells.isEmpty()) {
              cell = new Cell();
            } else {
              cell = recycledCells.pop();
            }
            cell.view = visibleCell.view;
            cell.row = row;
            cell.column = column;
            cell.cachedBitmap = null;

            visibleCells.add(cell);
            cellRefCounts[y][x]++;

          } else {
            // No cell is bound to the specified position
            // -> bind a new cell
            final Stack<View> viewStack = recycledViews.get(type);
            // A recycled view of the same type is offered to the adapter as the view to reuse.
            final View oldView = viewStack.isEmpty() ? null : viewStack.pop();
            final View newView = adapter.getView(row, column, oldView, this);
            if (newView != null) {
              measureAndLayout(newView, getCellWidth(row, column), getCellHeight(row, column));
              addView(newView);
              // The drawing cache is what gets painted, so it must be on for every bound view; a
              // set background colour becomes the cache background.
              newView.setDrawingCacheEnabled(true);
              if (backgroundColor != 0) {
                newView.setDrawingCacheBackgroundColor(backgroundColor);
              }
            }

            if (recycledCells.isEmpty()) {
              cell = new Cell();
            } else {
              cell = recycledCells.pop();
            }
            cell.view = newView;
            cell.row = row;
            cell.column = column;
            cell.cachedBitmap = null;

            visibleCells.add(cell);
            cellGrid[y][x] = cell;
            cellRefCounts[y][x] = 1;
          }
        } else {
          // Cell already loaded for the specified position
          cell = cellGrid[y][x];
          // Re-enables the cache in case something turned it off since binding.
          if (cell.view != null && !cell.view.isDrawingCacheEnabled()) {
            cell.view.setDrawingCacheEnabled(true);
          }
        }

        // Draw cell bitmap
        final View cellView = cell.view;
        if (cellView != null) {
          // Selected is recomputed on every frame, so it clears as soon as selection moves or
          // stops being shown.
          cellView.setSelected(shouldShowSelection() && (selectedRow == row) && (selectedColumn == column));
          Bitmap cellBitmap = null;
          // Only the bottom row gets a reflection, built once from the drawing cache and kept on
          // the Cell until it is rebound.
          if (reflectionEnabled && row == maxRow) {
            if (cell.cachedBitmap != null) {
              cellBitmap = cell.cachedBitmap;
            } else {
              cellBitmap = cellView.getDrawingCache();
              if (cellBitmap != null) {
                cellBitmap = BitmapUtils.addReflection(
                  cellBitmap,
                  cellBitmap.getWidth(),
                  this.backgroundColor,
                  this.reflectionHeight,
                  this.reflectionGap);

                cell.cachedBitmap = cellBitmap;
              }
            }
          } else {
            cellBitmap = cellView.getDrawingCache();
          }
          if (cellBitmap != null) {
            drawCellBitmap(
              row,
              column,
              canvas,
              cellBitmap,
              getCellMatrix(row, column),
              this.cellPaints[type]);
          }
        }
      }
    }

    // The next frame compares against this range to decide which positions need binding.
    this.drawnTopRow = beginRow;
    this.drawnLeftColumn = beginColumn;
    this.drawnBottomRow = endRow;
    this.drawnRightColumn = endColumn;

    // centerCheckedOnDraw is false only on the first frame after setAdapter, which syncs selection
    // with the offset; later frames call onEmpty only when checkCenterChangeOnDraw is set.
    if (this.centerCheckedOnDraw) {
      if (this.checkCenterChangeOnDraw) {
        onEmpty();
      }
    } else {
      this.centerCheckedOnDraw = true;
      updateSelectionFromScroll(cellGrid);
    }
  }

  protected void onPrepareCell(final int row, final int column) {
  }

  public boolean isReflectionEnabled() {
    return reflectionEnabled;
  }

  protected void onSettled() {
  }

  protected void onPrepareCellLayout(final int row, final int column) {
  }

  protected int getCellWidth(final int row, final int column) {
    return mainViewWidth;
  }

  /**
   * Shifting floors odd sizes: a width of 301 gives 150.
   */
  protected void updateHalfSize() {
    this.halfViewWidth = getWidth() >> 1;
    this.halfViewHeight = getHeight() >> 1;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public int getHorizontalPadding() {
    return horizontalPadding;
  }

  public int getMainViewHeight() {
    return mainViewHeight;
  }

  public int getMainViewWidth() {
    return mainViewWidth;
  }

  public int getReflectionGap() {
    return reflectionGap;
  }

  public int getReflectionHeight() {
    return reflectionHeight;
  }

  public int getVerticalPadding() {
    return verticalPadding;
  }

  protected int getCellHeight(final int row, final int column) {
    return mainViewHeight;
  }

  /**
   * When centring on items (alwaysCenterOnItem or centerOnClick), the offset ranges between the
   * centres of the first and last cell. Example: contentWidth 410, width 100, padding 2 gives 52
   * to 358. Otherwise the offset keeps the view inside the content, or locks to the content centre
   * when the content is smaller than the view. Example: a 300-wide view over 410 content ranges
   * from 150 to 260.
   */
  protected void updateScrollBounds() {
    if (alwaysCenterOnItem || centerOnClick) {
      if (loopViewEnabled) {
        minScrollX = Integer.MIN_VALUE;
        maxScrollX = Integer.MAX_VALUE;
      } else {
        final int scrollBound = horizontalPadding + (mainViewWidth >> 1);
        minScrollX = getPaddingLeft() + scrollBound;
        maxScrollX = contentWidth - scrollBound - getPaddingRight();
      }

      final int scrollBound = verticalPadding + (mainViewHeight >> 1);
      minScrollY = centerPaddingBottom + scrollBound;
      maxScrollY = contentHeight + centerPaddingBottom - scrollBound - (isReflectionEnabled() ?
          reflectionHeight
          : 0);

    } else {
      if (loopViewEnabled) {
        minScrollX = Integer.MIN_VALUE;
        maxScrollX = Integer.MAX_VALUE;
      } else {
        if (contentWidth > getWidth()) {
          minScrollX = halfViewWidth;
          maxScrollX = Math.max(minScrollX, contentWidth - halfViewWidth);
        } else {
          minScrollX = maxScrollX = contentWidth >> 1;
        }
      }

      if (contentHeight > getHeight()) {
        minScrollY = halfViewHeight;
        maxScrollY = Math.max(minScrollY, contentHeight - halfViewHeight);
      } else {
        minScrollY = maxScrollY = contentHeight >> 1;
      }
    }
  }

  /**
   * Builds the screen transform for a cell from its content position minus the offset plus half
   * the view. y is negated for the Camera, whose y axis runs opposite to canvas coordinates. The
   * translation is undone so the shared camera returns to its previous state. The returned matrix
   * is the shared cameraMatrix, so the next call overwrites it.
   */
  protected Matrix getCellMatrix(int row, int column) {
    final Camera camera = this.camera;
    final Matrix matrix = this.cameraMatrix;
    final int cellX =
      (column * (mainViewWidth + horizontalPadding)) + horizontalPadding - scrollX
        + halfViewWidth + getPaddingLeft();
    final int cellY =
      (row * (mainViewHeight + verticalPadding)) + verticalPadding - scrollY
        + halfViewHeight;
    camera.translate(cellX, -cellY, 0);
    camera.getMatrix(matrix);
    camera.translate(-cellX, cellY, 0);
    return matrix;
  }

  /**
   * Jumps without animation; callers redraw as needed.
   */
  protected void centerOnCurrentCell() {
    scrollX = getScrollXForColumn(centeredColumn);
    scrollY = getScrollYForRow(centeredRow);
  }

  /**
   * Suppressed while inLayoutOperation is set, which keeps configuration steps from redrawing.
   */
  @Override
  public void invalidate() {
    if (!inLayoutOperation) {
      super.invalidate();
    }
  }

  /**
   * Cancels every frame runnable and finishes all four scrollers, reporting onScrollEnd if an
   * animation was running. It pulls the offset back inside its bounds, dropping any overscroll,
   * and derives the centred cell from the result. Flings ending here report no end event.
   */
  protected void stopAllScrolling() {
    removeCallbacks(scrollRunnable);
    horizontalFling.setFinished(true);
    verticalFling.setFinished(true);
    removeCallbacks(settleRunnable);
    removeCallbacks(settleAndCenterRunnable);
    horizontalScroller.setFinished(true);
    verticalScroller.setFinished(true);

    if (scrollAnimating && (scrollListener != null)) {
      scrollListener.onScrollEnd(this);
    }
    scrollX = MathUtils.clamp(scrollX, minScrollX, maxScrollX);
    scrollY = MathUtils.clamp(scrollY, minScrollY, maxScrollY);
    setCenteredRow(MathUtils.floorDiv(scrollY, mainViewHeight + verticalPadding));
    setCenteredColumn(MathUtils.floorDiv(scrollX - getPaddingLeft(), mainViewWidth + horizontalPadding));

    scrollAnimating = false;
    settling = false;
    keyNavigating = false;
  }

  /**
   * Content-space rectangle of a cell, written into the shared cellRect. Example with size 100 and
   * padding 2: row 1, column 2 gives left 206 and top 104.
   */
  protected void computeCellRect(final int row, final int column) {
    final int left = (column * (mainViewWidth + horizontalPadding)) + horizontalPadding + getPaddingLeft();
    final int top = (row * (mainViewHeight + verticalPadding)) + verticalPadding;

    this.cellRect.set(left, top, left + mainViewWidth, top + mainViewHeight);
  }

  /**
   * Converts the touch-down point to content coordinates using the offset at touch-down. The cell
   * counts as hit only if the point lies inside that cell's rendered rectangle, so a touch in the
   * padding gap hits nothing. Example: scrollStartX 256, half width 150, touch x 100 give content
   * x 206 and column floor(206 / 102) = 2.
   */
  protected void updateTouchedCell() {
    final int touchedX = touchDownX;
    final int touchedY = touchDownY;

    final int deltaY = scrollStartY - halfViewHeight + touchedY;
    // Float floor rounds negative positions down, where integer division would round them toward
    // zero.
    final int touchRow = (int) Math.floor(deltaY / (float) (mainViewHeight + verticalPadding));
    final int deltaX = scrollStartX - halfViewWidth + touchedX - getPaddingLeft();
    final int touchColumn = (int) Math.floor(deltaX / (float) (mainViewWidth + horizontalPadding));

    onPrepareCellLayout(touchRow, touchColumn);
    RectF cellRenderRect = scratchRect;
    Matrix cellMatrix = getCellMatrix(touchRow, touchColumn);
    cellRenderRect.set(0, 0, getCellWidth(touchRow, touchColumn), getCellHeight(touchRow, touchColumn));
    cellMatrix.mapRect(cellRenderRect);

    if ((touchedX < cellRenderRect.left)
        || (touchedX > cellRenderRect.right)
        || (touchedY < cellRenderRect.top)
        || (touchedY > cellRenderRect.bottom)) {
      this.tapRow = -1;
      this.tapColumn = null;
    } else {
      this.tapRow = touchRow;
      this.tapColumn = touchColumn;
    }
  }

  /**
   * Animates to centre the cell, or runs onEmpty directly when it is already centred.
   */
  protected void centerOnCell(final int row, final int column) {
    final int x = getScrollXForColumn(column);
    final int y = getScrollYForRow(row);

    final int dX = x - scrollX;
    final int dY = y - scrollY;

    if ((dX == 0) && (dY == 0)) {
      onEmpty();
    } else {
      animateScrollBy(scrollX, dX, scrollY, dY, false);
    }
  }

  /**
   * D-pad keys move the selection one cell when the selected cell is in the last drawn area and
   * then centre on it; a move past the valid range goes to the superclass so focus can leave. If
   * the selection is off screen, the key only recentres on the centred cell. Centre and Enter
   * report a click on the selected cell when it is visible, and otherwise recentre.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    final int row = this.selectedRow;
    final int column = this.selectedColumn;
    // cellRect now holds the selected cell; visibleRect still holds the area of the last draw.
    computeCellRect(row, column);

    boolean handled = true;
    if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
      if (RectF.intersects(visibleRect, cellRect)) {
        int newColumn;
        int newRow;

        // Identify new selection
        boolean outOfBounds = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
          newColumn = column - 1;
          outOfBounds = newColumn < minColumn;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
          newColumn = column + 1;
          outOfBounds = newColumn > maxColumn;
        } else {
          newColumn = column;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
          newRow = row - 1;
          outOfBounds = newRow < minRow;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
          newRow = row + 1;
          outOfBounds = newRow > maxRow;
        } else {
          newRow = row;
        }

        if (outOfBounds) {
          handled = super.onKeyDown(keyCode, event);

        } else {
          stopAllScrolling();
          setSelectedColumn(newColumn);
          setSelectedRow(newRow);
          notifySelectionIfMoved();

          // Select the new item
          keyNavigating = true;
          centerOnCell(selectedRow, selectedColumn);
        }
      } else {
        stopAllScrolling();
        centerOnCell(centeredRow, centeredColumn);
      }

    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {

      int drawnRow = row;
      int drawnColumn = column;
      if (RectF.intersects(visibleRect, cellRect)) {
        final TwoDimensionsAdapterView.OnItemClickedListener listener = onItemClickedListener;
        if (listener != null) {
          onPrepareCell(drawnRow, drawnColumn);
          final int y = gridRow(drawnRow, drawnColumn);
          final int x = gridColumn(drawnRow, drawnColumn);
          final Cell[] gridRow = cellGrid[y];
          if (gridRow[x] != null) {
            listener.onItemClicked(this, gridRow[x].view, drawnRow, drawnColumn);
          }
        }
      } else {
        stopAllScrolling();
        drawnRow = centeredRow;
        drawnColumn = centeredColumn;
        centerOnCell(drawnRow, drawnColumn);
      }

    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    // Each repeat is handled like a single key press.
    return onKeyDown(keyCode, event) ? true : super.onKeyMultiple(keyCode, repeatCount, event);
  }

  /**
   * Children are laid out when bound (measureAndLayout), so layout only records that the view has
   * been displayed.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    this.layoutDone = true;
  }

  /**
   * Takes the given size in EXACTLY and AT_MOST modes alike. UNSPECIFIED in either dimension
   * throws, so the view needs a bounded size.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int width = MeasureSpec.getSize(widthMeasureSpec);
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

    final int height = MeasureSpec.getSize(heightMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    if ((widthMode == MeasureSpec.UNSPECIFIED) || (heightMode == MeasureSpec.UNSPECIFIED)) {
      throw new IllegalArgumentException("SFRWall cannot have UNSPECIFIED dimensions");
    }

    setMeasuredDimension(width, height);
  }

  /**
   * Throws until both main view sizes are set, since -1 means unset. It recomputes the fling
   * threshold, half sizes and bounds, keeps the centred cell centred on each axis whose size
   * changed, then applies a pending one-shot horizontal centring.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (mainViewHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
      throw new AppException("mainViewHeight has not been set");
    } else if (mainViewWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
      throw new AppException("mainViewWidth has not been set");
    } else {
      super.onSizeChanged(w, h, oldw, oldh);

      // Example: a 480 x 800 view gives a threshold of 240.
      flingThreshold = (int) (Math.min(h, w) * 0.5f);

      updateHalfSize();
      updateScrollBounds();

      if (w != oldw) {
        scrollX = getScrollXForColumn(centeredColumn);
      }
      if (h != oldh) {
        scrollY = getScrollYForRow(centeredRow);
      }

      if (centerHorizontallyOnLayout) {
        centerOnMiddleColumn();
        centerHorizontallyOnLayout = false;
      } else if (horizontalCenterPosition != null) {
        scrollToFraction(horizontalCenterPosition.floatValue());
        horizontalCenterPosition = null;
      }

    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    final int action = ev.getAction();
    final int touchedX = (int) ev.getX();
    final int touchedY = (int) ev.getY();

    final boolean horizontalScrollingEnabled = this.horizontalScrollingEnabled;
    final boolean verticalScrollingEnabled = this.verticalScrollingEnabled;

    // Every event, taps included, feeds the tracker so release velocity covers the whole gesture.
    PooledVelocityTracker velocityTracker = this.velocityTracker;
    if (velocityTracker == null) {
      this.velocityTracker = velocityTracker = PooledVelocityTracker.obtain();
    }
    velocityTracker.addMovement(ev);

    switch (action) {
      case MotionEvent.ACTION_DOWN: {

        // A touch that lands during a fling stops it; flingCancelled then makes the release snap
        // instead of clicking.
        flingCancelled = this.settling;
        stopAllScrolling();

        touchDownX = touchedX;
        touchDownY = touchedY;
        scrollStartX = this.scrollX;
        scrollStartY = this.scrollY;
        overScrolledX = overScrolledY = false;

        onTouchStart(ev);

        this.setIsATap(true);

        invalidate();

        break;
      }

      case MotionEvent.ACTION_MOVE: {
        if (tapActive) {
          // Can be a tap or a scroll; the distance along a disabled axis counts for a quarter
          final int deltaXSq = touchDownX - touchedX;
          final int deltaYSq = touchDownY - touchedY;
          // A move along a disabled axis counts for a quarter of its squared distance. Example: 10
          // px on a disabled horizontal axis adds 100 >> 2 = 25.
          final int distanceSq =
            (horizontalScrollingEnabled ? (deltaXSq * deltaXSq) : ((deltaXSq * deltaXSq) >> 2))
              + (verticalScrollingEnabled ? (deltaYSq * deltaYSq) : ((deltaYSq * deltaYSq) >> 2));
          if (distanceSq > touchSlopSquared) {
            setIsATap(false);
            final OnWallTrackingListener listener = trackingListener;
            if (listener != null) {
              listener.onTrackingStart(this);
            }
          }
        }

        if (horizontalScrollingEnabled) {
          // The content moves opposite to the finger: dragging left by 30 raises scrollX by 30
          // from its start.
          scrollX = scrollStartX + (touchDownX - touchedX);
          if (scrollX < minScrollX) {
            // Overscrolled horizontally (at min position)
            if (!overScrolledX) {
              overscrollTouchX = touchedX;
              overScrolledX = true;
              overscrollBoundX = minScrollX;
            }
          } else if (scrollX > maxScrollX) {
            // Overscrolled horizontally (at max position)
            if (!overScrolledX) {
              overscrollTouchX = touchedX;
              overScrolledX = true;
              overscrollBoundX = maxScrollX;
            }
          } else {
            overScrolledX = false;
          }
          if (overScrolledX) {
            // Past a bound the offset moves half as fast from the point where the bound was
            // crossed. Example: crossed at touch x 200, the finger at 160 gives bound + 20.
            scrollX = overscrollBoundX + ((overscrollTouchX - touchedX) >> 1);
          } else {
            onTouchMoved(ev);
          }
        }

        if (verticalScrollingEnabled) {
          scrollY = scrollStartY + (touchDownY - touchedY);
          if (scrollY < minScrollY) {
            // Overscrolled vertically (at min position)
            if (!overScrolledY) {
              overscrollTouchY = touchedY;
              overScrolledY = true;
              overscrollBoundY = minScrollY;
            }
          } else if (scrollY > maxScrollY) {
            // Overscrolled vertically (at max position)
            if (!overScrolledY) {
              overscrollTouchY = touchedY;
              overScrolledY = true;
              overscrollBoundY = maxScrollY;
            }
          } else {
            overScrolledY = false;
          }
          if (overScrolledY) {
            scrollY = overscrollBoundY + ((overscrollTouchY - touchedY) >> 1);
          }
        }

        invalidate();
        break;
      }

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP: {

        // Still a tap, so no drag started: click handling, or a snap when the gesture was
        // cancelled.
        if (tapActive) {
          // Click
          if (action == MotionEvent.ACTION_CANCEL) {
            flingCancelled = true;
          }
          handleTouchRelease();
          onScrollSettled(false);
        } else {
          final OnWallTrackingListener listener = trackingListener;
          if (listener != null) {
            listener.onTrackingEnd(this);
          }

          final boolean overScrolledX = this.overScrolledX;
          final boolean overScrolledY = this.overScrolledY;
          // Velocities are in pixels per second, capped at the configured maximum. A fling needs
          // more than the minimum speed and no overscroll on that axis.
          velocityTracker.computeCurrentVelocity(1000, viewConfig.getMaximumFlingVelocity());

          final int minFlingVelocity = viewConfig.getMinimumFlingVelocity();
          final int velocityX =
            horizontalScrollingEnabled ? (int) velocityTracker.getXVelocity() : 0;
          final boolean flingingX =
            Math.abs(velocityX) > minFlingVelocity && !overScrolledX;
          final int velocityY =
            verticalScrollingEnabled ? (int) velocityTracker.getYVelocity() : 0;
          final boolean flingingY =
            Math.abs(velocityY) > minFlingVelocity && !overScrolledY;

          // Overscrolled axes animate back to their bound over 800 ms. With both overscrolled
          // nothing can fling, so the tracker is recycled and the case ends here. With one
          // overscrolled, the return runs while the other axis may still fling below.
          if (overScrolledX || overScrolledY) {
            if (overScrolledX) {
              horizontalScroller.startScroll(scrollX, overscrollBoundX - scrollX, 800);
            }
            if (overScrolledY) {
              verticalScroller.startScroll(scrollY, overscrollBoundY - scrollY, 800);
            }

            scrollAnimating = true;
            if (scrollListener != null) {
              scrollListener.onScrollStart(this);
            }

            if (overScrolledX && overScrolledY) {
              if (flingingX || flingingY) {
                post(settleAndCenterRunnable);
              } else {
                // No fling to follow, so this settle centres and notifies onScrollSettled(false).
                post(new SettleRunnable(true, true));
              }
              velocityTracker.recycle();
              this.velocityTracker = null;
              break;
            } else {
              if (flingingX || flingingY) {
                post(settleRunnable);
              } else {
                post(new SettleRunnable(false, true));
              }
            }
          }

          if (flingingX || flingingY) {
            if (flingingX) {
              final int cellWidth = (horizontalPadding + mainViewWidth) * horizontalScale;
              // Addition binds before the shift, so this is (padding + cellWidth) >> 1: 104 >> 1 =
              // 52 in the usual example, matching the snap centres.
              final int centerPosX = (horizontalPadding + cellWidth >> 1) + getPaddingLeft();
              // The velocity is negated because the offset moves opposite to the finger.
              horizontalFling
                  .fling(scrollX, -velocityX, minScrollX, maxScrollX, flingThreshold, cellWidth, centerPosX);
            }
            if (flingingY) {
              final int cellHeight = (verticalPadding + mainViewHeight) * verticalScale;
              final int centerPosY = (verticalPadding + cellHeight >> 1) + centerPaddingBottom;
              verticalFling
                  .fling(scrollY, -velocityY, minScrollY, maxScrollY, flingThreshold, cellHeight, centerPosY);
            }
            // A non-flinging axis is snapped so it also ends on a cell centre; settle true means
            // it does not centre again when done.
            if (!flingingX && !overScrolledX) {
              snapToCenter(true, false, true, false);
            } else if (!flingingY && !overScrolledY) {
              snapToCenter(false, true, true, false);
            }
            settling = true;
            if (flingListener != null) {
              flingListener.onFlingStart(this);
            }
            notifyFlingPosition(velocityX, velocityY);
            post(scrollRunnable);
          } else {
            // With autoCenter off, a slow release leaves the offset where the finger stopped.
            if (autoCenter) {
              snapToCenter(!overScrolledX, !overScrolledY, false, true);
            }
            // When an overscroll return is running, its settle runnable reports onScrollSettled
            // instead.
            if (!overScrolledX && !overScrolledY) {
              onScrollSettled(true);
            }
          }

          velocityTracker.recycle();
          this.velocityTracker = null;
        }
        break;
      }
    }
    // All touch events are consumed, so parents receive none from this view.
    return true;
  }

  @Override
  public void postInvalidate() {
    if (!inLayoutOperation) {
      super.postInvalidate();
    }
  }

  /**
   * Replaces all children and stops motion. For a non-null adapter it builds one recycle stack and
   * one Paint per view type from the adapter's per-type flags, sizes the grid from rowCount and
   * columnCount as they stand after super.setAdapter, recomputes content size and bounds, and
   * centres on the current centred cell. A null adapter leaves an empty row and column range.
   */
  @Override
  public void setAdapter(GridAdapter adapter) {
    super.setAdapter(adapter);

    removeAllViews();
    stopAllScrolling();

    if (adapter == null) {
      minRow = 0;
      maxRow = -1;
      minColumn = 0;
      maxColumn = -1;
      invalidate();

    } else {
      final int viewTypeCount = adapter.getViewTypeCount();
      this.recycledViews = new ArrayList<Stack<View>>(viewTypeCount);
      this.cellPaints = new Paint[viewTypeCount];

      for (int pos = 0; pos < viewTypeCount; pos++) {
        this.recycledViews.add(new Stack<View>());
        final Paint paint = new Paint();
        paint.setAntiAlias(adapter.isSelectable(pos));
        paint.setFilterBitmap(adapter.isEnabled(pos));
        paint.setDither(adapter.isHeader(pos));
        this.cellPaints[pos] = paint;
      }

      this.visibleCells = new LinkedList<Cell>();
      this.cellGrid = new Cell[rowCount][columnCount];
      this.cellRefCounts = new int[rowCount][columnCount];

      // Update some parameters
      contentWidth =
        (columnCount * mainViewWidth) + (horizontalPadding * (columnCount + 1)) + getPaddingLeft()
          + getPaddingRight();
      contentHeight = (rowCount * mainViewHeight)
        + (verticalPadding * (rowCount + 1))
        + (isReflectionEnabled() ? this.reflectionHeight : 0);

      minRow = 0;
      maxRow = rowCount - 1;

      if (this.loopViewEnabled) {
        minColumn = Integer.MIN_VALUE;
        maxColumn = Integer.MAX_VALUE;
      } else {
        minColumn = 0;
        maxColumn = columnCount - 1;
      }

      drawnLeftColumn = drawnTopRow = Integer.MAX_VALUE;
      drawnBottomRow = drawnRightColumn = Integer.MIN_VALUE;

      // Makes the first draw sync selection with the offset.
      this.centerCheckedOnDraw = false;

      updateScrollBounds();
      centerOnCurrentCell();

      invalidate();
    }
  }

  public void setAlwaysCenterOnItem(boolean alwaysCenterOnItem) {
    this.alwaysCenterOnItem = alwaysCenterOnItem;
  }

  public void setAutoCenter(boolean autoCenter) {
    this.autoCenter = autoCenter;
  }

  /**
   * Stored only for dispatchDraw, reflections and cache backgrounds; it is not passed to the View
   * superclass.
   */
  @Override
  public void setBackgroundColor(int color) {
    if (!layoutDone) {
      backgroundColor = color;
    } else {
      throw new IllegalStateException(
          "The background color cannot be changed once the component has been displayed");
    }
  }

  public void setCenterOnClick(boolean centerOnClick) {
    this.centerOnClick = centerOnClick;
  }

  public void setCenterPaddingBottom(final int centerPadding) {
    if (!layoutDone) {
      // Stores half of the value given; getScrollYForRow, snapToCenter and the bounds use the
      // halved value.
      this.centerPaddingBottom = centerPadding >> 1;
    } else {
      throw new IllegalStateException(
          "The center padding bottom cannot be changed once the component has been displayed");
    }
  }

  public void setCheckCenterChangeOnDraw(boolean check) {
    this.checkCenterChangeOnDraw = check;
  }

  /**
   * New scrollers replace the old pair; flings started afterwards use the new friction.
   */
  public void setFrictionCoefficient(float frictionCoefficient) {
    final Context context = getContext();
    this.horizontalFling = new FlingScroller(context, frictionCoefficient);
    this.verticalFling = new FlingScroller(context, frictionCoefficient);
  }

  public void setHorizontalCenter(boolean horizontalCenter) {
    centerHorizontallyOnLayout = horizontalCenter;
  }

  public void setHorizontalCenterPosition(Float centerPosition) {
    horizontalCenterPosition = centerPosition;
  }

  public void setHorizontalPadding(int horizontalPadding) {
    if (!layoutDone) {
      this.horizontalPadding = horizontalPadding;
    } else {
      throw new IllegalStateException(
          "The horizontal padding cannot be changed once the component has been displayed");
    }
  }

  public void setHorizontalScrollingEnabled(boolean enabled) {
    if (!layoutDone) {
      this.horizontalScrollingEnabled = enabled;
    } else {
      throw new IllegalStateException(
          "The horizontal scrolling cannot be enabled/disabled once the component has been displayed");
    }
  }

  public void setLoopViewEnabled(boolean loopViewEnabled) {
    if (!layoutDone) {
      this.loopViewEnabled = loopViewEnabled;
    } else {
      throw new IllegalStateException(
          "The loopView feature cannot be enabled/disabled once the component has been displayed");
    }
  }

  public void setMainViewHeight(int mainViewHeight) {
    if (!layoutDone) {
      this.mainViewHeight = mainViewHeight;
    } else {
      throw new IllegalStateException(
          "The main view height cannot be changed once the component has been displayed");
    }
  }

  public void setMainViewWidth(int mainViewWidth) {
    if (!layoutDone) {
      this.mainViewWidth = mainViewWidth;
    } else {
      throw new IllegalStateException(
          "The main view width cannot be changed once the component has been displayed");
    }
  }

  public void setOnSFRWallFlingListener(OnWallFlingListener flingListener) {
    this.flingListener = flingListener;
  }

  public void setOnSFRWallScrollListener(OnWallScrollListener scrollListener) {
    this.scrollListener = scrollListener;
  }

  public void setOnSFRWallTrackingListener(OnWallTrackingListener trackingListener) {
    this.trackingListener = trackingListener;
  }

  public void setReflectionEnabled(boolean presence) {
    if (!layoutDone) {
      this.reflectionEnabled = presence;
    } else {
      throw new IllegalStateException(
          "The reflection presence cannot be changed once the component has been displayed");
    }
  }

  public void setReflectionGap(int reflectionGap) {
    if (!layoutDone) {
      // Clamped to at least 1.
      this.reflectionGap = Math.max(reflectionGap, 0x01);
    } else {
      throw new IllegalStateException(
          "The reflection gap cannot be changed once the component has been displayed");
    }
  }

  public void setReflectionHeight(int reflectionHeight) {
    if (!layoutDone) {
      // Clamped to at least 10.
      this.reflectionHeight = Math.max(reflectionHeight, 0x0A);
    } else {
      throw new IllegalStateException(
          "The reflection height cannot be changed once the component has been displayed");
    }
  }

  public void setReleaseNonVisibleItems(boolean releaseNonVisibleItems) {
    this.releaseNonVisibleItems = releaseNonVisibleItems;
  }

  public void setVerticalPadding(int verticalPadding) {
    if (!layoutDone) {
      this.verticalPadding = verticalPadding;
    } else {
      throw new IllegalStateException(
          "The vertical padding cannot be changed once the component has been displayed");
    }
  }

  public void setVerticalScrollingEnabled(boolean enabled) {
    if (!layoutDone) {
      this.verticalScrollingEnabled = enabled;
    } else {
      throw new IllegalStateException(
          "The vertical scrolling cannot be enabled/disabled once the component has been displayed");
    }
  }
  /**
   * Frame loop for flings, posted after a fling release. When both fling scrollers finish it
   * clears settling, updates the centred and selected cell through onEmpty, then calls onSettled.
   */
  private final Runnable scrollRunnable = new Runnable() {
    @Override
    public void run() {
      FlingScroller horizontalFling = SfrWallView.this.horizontalFling;
      FlingScroller verticalFling = SfrWallView.this.verticalFling;

      final boolean scrollingX = horizontalFling.computeScrollOffset();
      final boolean scrollingY = verticalFling.computeScrollOffset();

      if (scrollingX) {
        SfrWallView.this.scrollX = horizontalFling.getCurrX();
      }
      if (scrollingY) {
        // As with the linear scroller, the vertical fling is driven with scrollY as its only
        // coordinate.
        SfrWallView.this.scrollY = verticalFling.getCurrX();
      }

      if (!scrollingX && !scrollingY) {
        SfrWallView.this.settling = false;

        onEmpty();

        onSettled();

      } else {
        invalidate();
        post(this);
      }
    }
  };

  /**
   * Shared instances, so stopAllScrolling can cancel them by identity with removeCallbacks.
   */
  private final Runnable settleAndCenterRunnable = new SettleRunnable(true);
  private final Runnable settleRunnable = new SettleRunnable(false);
  /**
   * Squared system touch slop, compared against squared move distances.
   */
  private final int touchSlopSquared;
  private final ScrollConfig viewConfig;
  /**
   * Written on every draw; key handling and scrollToCell read it as the last drawn area.
   */
  protected RectF visibleRect = new RectF();
  /**
   * Scratch rectangle written by computeCellRect and read right after the call.
   */
  protected RectF cellRect = new RectF();
  /**
   * Scratch rectangle mapped through a cell matrix to get its on-screen bounds.
   */
  protected RectF scratchRect = new RectF();
  /**
   * False until the first draw after setAdapter.
   */
  private boolean centerCheckedOnDraw = false;
}
