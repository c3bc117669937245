/*
 * Draws adapter items as bitmaps around a ring, each rotated by its index times anglePerItem plus
 * the current offset in degrees. Touch gestures and D-pad keys become CarouselMotion input; each
 * dispatchDraw advances that motion, keeps invalidating while it moves, reports selection changes
 * to the listeners and draws the items near the selection from the AdapterPager. applyConfig must
 * run before measuring, touch or drawing, since it creates the motion and the pager; the
 * AttributeSet constructor does not call it.
 */
package com.welvelia.carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class CarouselView extends AdapterView<Adapter>
   implements android.view.GestureDetector.OnGestureListener
{
   private Adapter adapter;
   private AdapterObserver adapterObserver;
   /**
    * Degrees between neighbouring items; also the motion's step size.
    */
   private float anglePerItem;
   private int cacheSize;
   private float friction;
   private GestureDetector gestureDetector;
   private boolean highQuality;
   private int innerSize;
   private int itemCount;
   private AdapterPager itemRing;
   private int maxItems;
   private CarouselMotion motion;
   private int outerSize;
   Paint paint;
   /**
    * Set while a selection made through selectItemView is still animating, so drawing and
    * getSelectedItemPosition keep that choice instead of whatever item passes the selection point.
    */
   private boolean pendingSelection;
   private int pendingIndex;
   /**
    * Ring index last reported to the listeners; dispatchDraw compares it with the motion's index
    * to detect a change.
    */
   private int selectedIndex;
   /**
    * True while the current selection has not yet been reported to the selection listener.
    */
   private boolean selectionDirty;
   /**
    * Number of items drawn: visibleCount, plus one on each side while animating.
    */
   private int slotCount;
   private OnItemUnselectedListener unselectedListener;
   private int visibleCount;
   private boolean locked;
   private boolean wrap;
   private boolean fadeEdges;

   protected CarouselView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      this.gestureDetector = null;
      initGestureDetector(context);
   }

   public CarouselView(Context context, CarouselConfig config)
   {
      super(context);
      this.gestureDetector = null;
      initGestureDetector(context);
      applyConfig(config);
   }

   private int measureWidth(int widthMeasureSpec)
   {
      // The layout params width, or the measure spec size when that width is not exact, becomes
      // both the measured width and the ring's outer diameter.
      this.outerSize = getLayoutParams().width;
      if (this.outerSize < 0)
         this.outerSize = View.MeasureSpec.getSize(widthMeasureSpec);
      return this.outerSize;
   }

   private void notifyUnselected()
   {
      // Reports the previously selected ring index as unselected, then marks the selection dirty
      // so dispatchDraw reports the new one.
      if ((getOnItemUnselectedListener() != null) && (getItemView(this.selectedIndex) != null))
         getOnItemUnselectedListener().onItemUnselected(this, getItemView(this.selectedIndex), this.itemRing.getPositionAt(this.selectedIndex), 0L);
      this.selectionDirty = true;
   }

   private void initGestureDetector(Context context)
   {
      this.gestureDetector = new GestureDetector(context, this);
   }

   private void drawItem(Canvas canvas, Bitmap bitmap, float degrees)
   {
      if ((canvas != null) && (bitmap != null))
      {
         // Saving and restoring keeps one item's rotation from adding to the next; the bitmap is
         // drawn centred horizontally at the top, then rotated about the pivot (outerSize/2,
         // width/2).
         canvas.save();
         canvas.rotate(degrees, this.outerSize / 2.0F, getWidth() / 2.0F);
         canvas.drawBitmap(bitmap, this.outerSize / 2.0F - bitmap.getWidth() / 2.0F, 0.0F, this.paint);
         canvas.restore();
      }
   }

   // Checks that the point lies within the visible arc and inside the ring
   private boolean hitTestItem(float x, float y)
   {
      // The angle is 0 straight above the centre and +90 directly left of it; with 30 degrees per
      // item and 5 visible, points beyond ±75 are rejected, and without wrapping so are angles
      // before the first item or past the last. The point must also lie between the inner and
      // outer radii.
      boolean hit = false;
      double degrees = Math.toDegrees(Math.atan2(-(x - getWidth() / 2), -(y - this.outerSize / 2)));
      if (!(Math.abs(degrees) > this.anglePerItem * this.visibleCount / 2.0F) && ((this.wrap) || !(-degrees <= this.motion.getOffset() - this.anglePerItem / 2.0F)))
      {
         float lastItemAngle = -((this.itemRing.getItemCount() - 0.5F) * this.anglePerItem);
         if ((this.wrap) || !(-degrees >= this.motion.getOffset() - lastItemAngle))
         {
            float dx = x - getWidth() / 2;
            float dy = y - this.outerSize / 2;
            float distance = (float)Math.sqrt(dx * dx + dy * dy);
            if (!(distance < this.innerSize / 2) && !(distance > this.outerSize / 2))
               hit = true;
         }
      }
      return hit;
   }

   private int measureHeight(int heightMeasureSpec)
   {
      int mode = View.MeasureSpec.getMode(heightMeasureSpec);
      int size = View.MeasureSpec.getSize(heightMeasureSpec);
      // Unless EXACTLY, height is half the ring plus padding plus the arc below the
      // centre line; AT_MOST caps it.
      if (mode != View.MeasureSpec.EXACTLY)
      {
         int height = this.outerSize / 2 + getPaddingTop() + getPaddingBottom();
         if (this.visibleCount * this.anglePerItem > 180.0F)
         {
            // With 7 items at 30 degrees the arc spans 210, so the 15 degrees below the centre
            // line add sin(15) times the outer radius; at 150 the angle is -15, and the inner
            // radius times its sine reduces the height.
            double radians = Math.toRadians((this.visibleCount * this.anglePerItem - 180.0F) / 2.0F);
            height += (int)(Math.sin(radians) * (this.outerSize / 2));
         }
         else
         {
            double radians = Math.toRadians((this.visibleCount * this.anglePerItem - 180.0F) / 2.0F);
            height += (int)(Math.sin(radians) * (this.innerSize / 2));
         }
         if (mode == View.MeasureSpec.AT_MOST)
            size = Math.min(height, size);
         else
            size = height;
      }
      return size;
   }

   private View getItemView(int position)
   {
      return itemRing.getViewAt(position);
   }

   private void selectView(View view)
   {
      // Without a view yet (a jump past the item ring), the selection is reported at the next frame.
      this.selectionDirty = (view == null);
      if (view == null)
         invalidate();
      // selectedIndex takes the view's ring index, while the listener gets the adapter position
      // mapped by getPositionAt.
      this.selectedIndex = this.itemRing.positionOf(view);
      if ((getOnItemSelectedListener() != null) && (view != null))
         getOnItemSelectedListener().onItemSelected(this, view, this.itemRing.getPositionAt(this.itemRing.positionOf(view)), 0L);
   }

   // Angle to rotate by to bring the given index to the selection, taking the shorter way when wrapping
   private float offsetForPosition(int position)
   {
      // With 12 items, selected 1 and target 11, delta is 10 but the wrapped path is -2, so the
      // result is 2 × anglePerItem.
      int delta = position - this.motion.getSelectedIndex();
      int nearest = delta;
      if (this.wrap)
      {
         int wrapped = (delta > 0 ? -1 : 1) * this.itemRing.getItemCount() + position - this.motion.getSelectedIndex();
         if (Math.abs(wrapped) < Math.abs(delta))
            nearest = wrapped;
      }
      return -nearest * this.anglePerItem;
   }

   public void attachView(View view)
   {
      this.itemRing.redrawView(view);
      invalidate();
   }

   public Adapter getAdapter()
   {
      return this.adapter;
   }

   public OnItemUnselectedListener getOnItemUnselectedListener()
   {
      return this.unselectedListener;
   }

   public long getSelectedItemId()
   {
      // The position doubles as the id.
      return getSelectedItemPosition();
   }

   public int getSelectedItemPosition()
   {
      // While a chosen selection is still animating, the reported position is that choice rather
      // than the item passing the selection point.
      if (this.pendingSelection)
         return this.itemRing.getPositionAt(this.selectedIndex);
      return this.itemRing.getPositionAt(this.motion.getSelectedIndex());
   }

   public View getSelectedView()
   {
      return getItemView(this.motion.getSelectedIndex());
   }

   public boolean onDown(MotionEvent event)
   {
      this.motion.release();
      // Returning false for a touch outside the items leaves the gesture unconsumed, so the
      // detector gets no further events for it; a locked view consumes touches but ignores them.
      if (!this.locked)
         return hitTestItem(event.getX(), event.getY());
      return true;
   }

   public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
   {
      this.pendingSelection = false;
      this.motion.release();
      if (!this.locked)
      {
         // Velocity signs flip by quadrant, horizontal below the centre and vertical left of it,
         // so a swipe along the ring turns it the same way wherever it starts.
         float signedVelocityX = event2.getY() > this.outerSize / 2 ? -velocityX : velocityX;
         float signedVelocityY = event2.getX() < getWidth() / 2 ? -velocityY : velocityY;
         this.motion.fling(signedVelocityX + signedVelocityY);
      }
      return true;
   }

   public boolean onKeyUp(int keyCode, KeyEvent event)
   {
      this.motion.release();
      this.motion.fling(0.0F);
      this.pendingSelection = false;
      // Without wrapping the ends do not move.
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
      {
         if ((this.motion.getSelectedIndex() == this.itemCount - 1) && (!this.wrap))
            return true;
         this.motion.settleTo((this.motion.getSelectedIndex() + 1) % this.itemRing.getItemCount());
         // A negative distance lowers the offset by one step, selecting the next index.
         this.motion.settleTo(-this.anglePerItem);
      }
      else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
      {
         if ((this.motion.getSelectedIndex() == 0) && (!this.wrap))
            return true;
         // A positive distance raises the offset by one step, selecting the previous index.
         this.motion.settleTo(this.anglePerItem);
      }
      invalidate();
      return super.onKeyUp(keyCode, event);
   }

   public void onLongPress(MotionEvent event)
   {
      this.pendingSelection = false;
      if ((!this.locked) && (getOnItemLongClickListener() != null) && (hitTestItem(event.getX(), event.getY())))
      {
         this.motion.release();
         // Uses the same angle convention as hitTestItem; indexForAngle maps it to the ring index
         // under the press.
         double angle = Math.toDegrees(Math.atan2(-(event.getX() - getWidth() / 2), -(event.getY() - this.outerSize / 2)));
         int i = this.motion.indexForAngle(angle);
         getOnItemLongClickListener().onItemLongClick(this, getItemView(i), this.itemRing.getPositionAt(i), 0L);
      }
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
   }

   public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
   {
      this.pendingSelection = false;
      if (!this.locked)
      {
         // Pixel distances are divided by 2.5 into degrees and signed by quadrant like flings, so
         // 10 px of horizontal scroll above the centre moves the offset by -4.
         float signedDistanceX = event2.getY() > this.outerSize / 2 ? distanceX / 2.5F : -distanceX / 2.5F;
         float signedDistanceY = event2.getX() > getWidth() / 2 ? -distanceY / 2.5F : distanceY / 2.5F;
         this.motion.jumpTo(signedDistanceX + this.motion.getOffset() + signedDistanceY);
         // Holding stops the snap from pulling the ring back between scroll events; the release
         // comes on touch up.
         this.motion.hold();
         invalidate();
      }
      return true;
   }

   public void onShowPress(MotionEvent event)
   {
      this.motion.release();
      this.pendingSelection = false;
      if (!this.locked)
         this.motion.fling(0.0F);
   }

   public boolean onSingleTapUp(MotionEvent event)
   {
      this.motion.release();
      int index;
      if ((!this.locked) && (hitTestItem(event.getX(), event.getY())))
      {
         double degrees = Math.toDegrees(Math.atan2(-(event.getX() - getWidth() / 2), -(event.getY() - this.outerSize / 2)));
         index = this.motion.indexForAngle(degrees);
         if (getOnItemClickListener() != null)
            getOnItemClickListener().onItemClick(this, getItemView(index), this.itemRing.getPositionAt(index), 0L);
      }
      return true;
   }

   public boolean onTouchEvent(MotionEvent event)
   {
      // Releasing lets the snap start.
      if (event.getAction() == MotionEvent.ACTION_UP)
      {
         this.motion.release();
         invalidate();
      }
      return this.gestureDetector.onTouchEvent(event);
   }

   public void selectItemView(View view, boolean animate, boolean silent)
   {
      // With silent set, no listener is called and pendingSelection stays as it was; the ring
      // still moves, eased when animate is set and at once otherwise.
      int i = this.itemRing.positionOf(view);
      if (!silent)
      {
         notifyUnselected();
         this.pendingSelection = true;
         this.pendingIndex = this.itemRing.positionOf(view);
         selectView(view);
      }
      if (animate)
      {
         this.motion.settleTo(offsetForPosition(i));
         return;
      }
      this.motion.jumpTo(offsetForPosition(i) + this.motion.getOffset());
   }

   public void selectPosition(int position, boolean animate)
   {
      // Positions outside 0 to count-1, or no adapter, are ignored.
      if ((position != -1) && (this.adapter != null) && (position >= 0) && (position < this.adapter.getCount()))
      {
         // findPositionNear picks the ring index for this adapter position, searching near the
         // current selection.
         int i = this.itemRing.findPositionNear(this.motion.getSelectedIndex(), position);
         if (animate)
         {
            this.motion.settleTo(offsetForPosition(i));
         }
         else
         {
            float offset = this.motion.getOffset();
            this.motion.jumpTo(offsetForPosition(i) + offset);
         }
         invalidate();
      }
   }

   protected void applyConfig(CarouselConfig config)
   {
      this.selectionDirty = true;
      this.pendingSelection = false;
      this.innerSize = config.innerSize;
      // Negative settings are raised to zero.
      if (this.innerSize < 0)
         this.innerSize = 0;
      this.friction = config.friction;
      if (this.friction < 0.0F)
         this.friction = 0.0F;
      this.anglePerItem = config.anglePerItem;
      if (this.anglePerItem < 0.0F)
         this.anglePerItem = 0.0F;
      this.visibleCount = config.visibleCount;
      if (this.visibleCount < 0)
         this.visibleCount = 0;
      // With 30 degrees per item the ring holds 12, so visibleCount 15 becomes 12, slotCount 14,
      // and cacheSize at least 14.
      this.maxItems = ((int)(360.0F / this.anglePerItem));
      if (this.visibleCount > this.maxItems)
         this.visibleCount = this.maxItems;
      this.slotCount = (2 + this.visibleCount);
      this.cacheSize = config.cacheSize;
      if (this.cacheSize < this.slotCount)
         this.cacheSize = this.slotCount;
      this.wrap = config.wrap;
      this.fadeEdges = config.fadeEdges;
      this.highQuality = config.highQuality;
      // A new pager and motion replace the old ones, so the offset returns to zero and the new
      // pager has no adapter until setAdapter runs.
      this.itemRing = new AdapterPager(this, this.wrap, this.cacheSize);
      this.paint = new Paint();
      if (this.highQuality)
      {
         this.paint.setFilterBitmap(true);
         this.paint.setAntiAlias(true);
         this.paint.setDither(true);
      }
      this.motion = new CarouselMotion(this.anglePerItem, this.friction, this.wrap);
      this.selectedIndex = 0;
   }

   void measureAndLayout(View view)
   {
      view.measure(0, 0);
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
   }

   // Advances the animation, updates the selection and draws the items around it
   public void dispatchDraw(Canvas canvas)
   {
      // Each frame runs animate once; while it reports movement the view invalidates itself, so
      // frames continue until the motion stops.
      boolean animating = this.motion.animate();
      if (animating)
         invalidate();
      if (!animating)
         this.pendingSelection = false;
      // Once the motion's index differs from the reported one, the old item is reported unselected
      // once, since notifyUnselected sets selectionDirty.
      if ((!this.selectionDirty) && (this.selectedIndex != this.motion.getSelectedIndex()) && (!this.pendingSelection))
         notifyUnselected();
      // A new selection is reported while moving only with fadeEdges; otherwise it waits until the
      // motion stops, then reports a changed or dirty selection.
      if (((this.fadeEdges) && (this.selectedIndex != this.motion.getSelectedIndex()) && (!this.pendingSelection)) || ((!animating) && ((this.selectedIndex != this.motion.getSelectedIndex()) || (this.selectionDirty)) && ((!this.fadeEdges) || (this.pendingSelection) || ((!this.pendingSelection) && (this.selectionDirty)))))
      {
         selectView(getSelectedView());
         this.pendingSelection = false;
         this.selectedIndex = this.motion.getSelectedIndex();
      }
      this.slotCount = this.visibleCount;
      if (animating)
         this.slotCount += 2;
      if ((this.itemCount > 0) && (this.slotCount > 0))
      {
         // Without wrapping, the window is clipped to the items: with 5 slots and 10 items,
         // selection 1 draws items 0 to 3 and selection 3 draws items 1 to 5.
         int first = this.motion.getSelectedIndex() - this.slotCount / 2;
         int count;
         if (this.wrap)
         {
            count = this.slotCount;
         }
         else
         {
            if (first <= 0)
            {
               count = this.slotCount + first;
               first = 0;
            }
            else
            {
               count = this.itemCount - first;
            }
            if (count > this.itemCount)
               count = this.itemCount;
            if (count > this.slotCount)
               count = this.slotCount;
         }
         this.itemRing.shiftBy(this.motion.getSelectedIndex() - this.slotCount / 2);
         // Clears to transparent before drawing; item i sits at i × anglePerItem + offset degrees,
         // so with 30 degrees and offset -60 item 2 is drawn at the top.
         canvas.drawColor(0);
         for (int i = first; i < first + count; i++)
            drawItem(canvas, this.itemRing.getBitmapAt(i), this.anglePerItem * i + this.motion.getOffset());
      }
   }

   public void setAdapter(Adapter newAdapter)
   {
      // A null adapter is ignored and the current one stays bound.
      if (newAdapter != null)
      {
         if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(this.adapterObserver);
         int i = this.motion.getSelectedIndex();
         this.adapter = newAdapter;
         this.itemRing.setAdapter(this.adapter, this.slotCount);
         if (i >= this.itemRing.getItemCount())
            i = -1 + this.itemRing.getItemCount();
         this.itemCount = this.adapter.getCount();
         this.adapterObserver = new AdapterObserver();
         this.adapter.registerDataSetObserver(this.adapterObserver);
         // The motion takes the pager's item count, which bounds clamping and index lookups.
         this.motion.setItemCount(this.itemRing.getItemCount());
         this.itemRing.shiftBy(this.motion.getSelectedIndex() - this.slotCount / 2);
         if (this.pendingSelection)
         {
            // A pending chosen index past the new count falls back to the last item.
            if (this.pendingIndex >= this.itemRing.getItemCount())
               this.pendingIndex = (-1 + this.itemRing.getItemCount());
            selectView(this.itemRing.getViewAt(this.pendingIndex));
         }
         else
         {
            selectView(getSelectedView());
         }
         invalidate();
      }
   }

   public void setLock(boolean locked)
   {
      this.locked = locked;
   }

   public void setOnItemUnselectedListener(OnItemUnselectedListener listener)
   {
      this.unselectedListener = listener;
   }

   public void setSelection(int position)
   {
      selectPosition(position, true);
   }

   public void setSelectionView(View view)
   {
      selectItemView(view, true, false);
   }

   public static class CarouselConfig
   {
      public boolean highQuality;
      public int innerSize;
      public int cacheSize;
      public float friction;
      /**
       * Degrees between items, as a whole number.
       */
      public int anglePerItem;
      public int visibleCount;
      public boolean wrap;
      public boolean fadeEdges;
   }

   public static abstract interface OnItemUnselectedListener
   {
        public abstract void onItemUnselected(AdapterView<?> parent, View view,
                                              int position, long id);
   }



   /**
    * Both a change and an invalidation rebind the same adapter, which unregisters this observer
    * and registers a fresh one.
    */
   private class AdapterObserver extends DataSetObserver
   {
      private AdapterObserver()
      {
      }

      public void onChanged()
      {
         itemCount = getAdapter().getCount();
         setAdapter(adapter);
      }

      public void onInvalidated()
      {
         itemCount = getAdapter().getCount();
         setAdapter(adapter);
      }
   }
}
