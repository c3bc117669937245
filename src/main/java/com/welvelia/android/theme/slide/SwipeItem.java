package com.welvelia.android.theme.slide;

import android.view.View;

/**
 * An item whose main view slides sideways to uncover a left or right action view. Its state is
 * queried through isOpened, isLeftOpen and isRightOpen.
 */
public interface SwipeItem {

   /** Return the item view for layouting purposes
    */
   View getView();

   /** reset the open/close state of this swipe item
    */
   void reset();

   /** open the right or left view of this item
    */
   void open();

   /** close the open view
    */
   void close();

   /** listener for item actions
    */
   public interface Listener {
      void onOpen();
      void onClose();
      /**
       * Receives the sliding view and the slide progress while the item moves.
       */
      void onSlide(View view, float progress);
   }

   /** add an item listener
    */
   void addListener(Listener listener);

   /** remove an item listener
    */
   void removeListener(Listener listener);

   /** set the listener of the right side
    */
   void setStateListener(Listener listener);

   /** indicate whether this item is opened
    */
   boolean isOpened();

   /** indicate whether the left view is open
    */
   boolean isLeftOpen();

   /** indicate whether the right view is open
    */
   boolean isRightOpen();

   /** indicate whether the item is animating a left or right view
    */
   boolean isAnimating();

   /**
    * Enable or disable the slide feature for this item
    */
   void setLocked(boolean locked);

   /**
    * Enable or disable all views hierarchy under the given view
    */
   void setViewEnabled(View view, boolean enabled);

   /** set or replace this item's left action view
    */
   void setLeftView(View actionView);

   /** set or replace this item's right action view
    */
   void setRightView(View actionView);

   void setVisibility(int visibility);
}
