/*
 * Turns touch events on the surface view into pan-tilt callbacks. A drag of 40 pixels or more
 * fires one onSwipe with a direction code. A short press becomes a tap, scaled to a 640 by 480
 * frame centred on zero. Single taps are posted to TouchHandler with a 350 ms delay and reach
 * onMove; a second tap inside that window cancels the pending one and is delivered at once as
 * onTap. Down, move and up must arrive in that order, because move and up measure from the start
 * point that down stores.
 */
package com.welvelia.android.homescope.view.screen.control;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.SoftReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Pan and tilt touch listener
 */
public class PanTiltTouchListener implements View.OnTouchListener {

   /**
    * Logger for this class
    */
   private static final Logger log = LoggerFactory.getLogger(PanTiltTouchListener.class);

   private final PanTiltCallback callback;
   private final SurfaceView surface;
   private final TouchHandler handler;
   private float startX;
   private float startY;
   private long lastTapTime;
   /**
    * Cleared once a swipe fires, so each gesture yields at most one swipe and no tap; it is set
    * back to true on every ACTION_UP.
    */
   private boolean gestureEnabled = true;
   /**
    * Counts ACTION_MOVE events since the last down; 20 or more rules out a tap even when the
    * finger stays within 40 pixels.
    */
   private int moveCount;

   public PanTiltTouchListener(PanTiltCallback callback, SurfaceView surface) {
      this.callback = callback;
      this.surface = surface;
      handler = new TouchHandler(callback);
   }

   public interface PanTiltCallback {
      void onMove(int xVal, int yVal);
      void onTap(int xVal, int yVal);
      void onSwipe(String direction);
   }

   private void onTouchDown(float x, float y) {
      startX = x;
      startY = y;
      moveCount = 0;
   }

   private void onTouchMove(float x, float y) {
      moveCount++;
      float dx = x - startX;
      float dy = y - startY;
      // Screen y grows downward, so the letters are inverted: dy < 0 (finger moved up) gives D,
      // and dx < 0 gives R. Example: dx = -50 and dy = -30 give ratio 0.6, which falls between the
      // bounds, so dir becomes DR.
      if(Math.abs(dx) >= 40 || Math.abs(dy) >= 40) {
         if(gestureEnabled) {
            String dir = "";
            if(dx == 0) {
               dir = "";
               if(dy < 0) {
                  dir = dir + "D";
               } else if(dy > 0) {
                  dir = dir + "U";
               }
            } else if(dy == 0) {
               dir = "";
               if(dx < 0) {
                  dir = dir + "R";
               } else if(dx > 0) {
                  dir = dir + "L";
               }

            } else { // dx != 0 && dy != 0
               // dx is non-zero in this branch. The bounds 2.41 and 0.41 are about tan 67.5° and
               // tan 22.5°, which splits the plane into eight sectors.
               float ratio = dy / dx;
               if(Math.abs(ratio) > 2.41) { // au-dela de 67°
                  dir = "";
                  if(dy < 0) {
                     dir = dir + "D";
                  } else if(dy > 0) {
                     dir = dir + "U";
                  }
               } else if(Math.abs(ratio) < 0.41) { // en deçà de 23°
                  dir = "";
                  if(dx < 0) {
                     dir = dir + "R";
                  } else if(dx > 0) {
                     dir = dir + "L";
                  }
               } else { // entre 23° et 67°
                  if(dy < 0) {
                     dir = dir + "D";
                  } else if(dy > 0) {
                     dir = dir + "U";
                  }
                  if(dx < 0) {
                     dir = dir + "R";
                  } else if(dx > 0) {
                     dir = dir + "L";
                  }
               }
            }

            gestureEnabled = false;
            callback.onSwipe(dir);
         }
      }
   }

   private void onTouchUp(float x, float y) {
      float dx = x - startX;
      float dy = y - startY;
      long now = System.currentTimeMillis();
      if(Math.abs(dx) < 40 && Math.abs(dy) < 40) {
         if(gestureEnabled && moveCount < 20) {

            // Maps the touch into a 640x480 frame with the origin at the centre and y pointing up.
            // On a 1280x960 surface, a touch at (960, 240) gives xVal 160 and yVal 120.
            final float xRatio = 640.0F / surface.getWidth();
            final float yRatio = 480.0F / surface.getHeight();
            int xVal = (int) (xRatio * x - 320);
            int yVal = (int) -(yRatio * y - 240);
            // lastTapTime is stamped on every up, swipes included. So an up within 350 ms of the
            // previous one drops the pending single tap (what 1) and sends a double tap (what 0)
            // at once.
            if(now - lastTapTime < 350) {
               handler.removeMessages(1);
               Message msg = Message.obtain(handler, 0);
               msg.getData().putInt("xVal", xVal);
               msg.getData().putInt("yVal", yVal);
               handler.sendMessage(msg);
            } else {
               Message msg = Message.obtain(handler, 1);
               msg.getData().putInt("xVal", xVal);
               msg.getData().putInt("yVal", yVal);
               handler.sendMessageDelayed(msg, 350);
            }


         }
      }
      gestureEnabled = true;
      lastTapTime = System.currentTimeMillis();
   }

   @Override public boolean onTouch(View v, MotionEvent event) {
      boolean consumed = false;
      // Only events on the view with id surface are handled. All of them are consumed, so the
      // later move and up events of the gesture keep arriving here.
      if(v.getId() == R.id.surface ) {
         float x = event.getX();
         float y = event.getY();

         switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               onTouchDown(x, y);
               break;

            case MotionEvent.ACTION_MOVE:
               onTouchMove(x, y);
               break;

            case MotionEvent.ACTION_UP:
               onTouchUp(x, y);
               break;
         }
         consumed = true;
      }
      return consumed;
   }

   /**
    * Holds the callback through a SoftReference and drops the message if that reference has been
    * cleared. It is built with the no-argument Handler constructor, so it runs on the Looper of
    * the thread that created the listener.
    */
   private static class TouchHandler extends Handler {

      private SoftReference<PanTiltCallback> listenerRef = null;

      public TouchHandler(PanTiltCallback callback) {
         listenerRef = new SoftReference<PanTiltCallback>(callback);
      }

      @Override public void handleMessage(Message msg) {
         PanTiltCallback listener = null;
         if(listenerRef != null) {
            listener = listenerRef.get();
         }

         int xVal = msg.getData().getInt("xVal");
         int yVal = msg.getData().getInt("yVal");
         switch(msg.what) {
            case 0: // double clic
               if(listener != null) {
                  listener.onTap(xVal, yVal);
               }
               break;

            case 1: // clic
               if(listener != null) {
                  listener.onMove(xVal, yVal);
               }
               break;
         }
      }
   }
}
