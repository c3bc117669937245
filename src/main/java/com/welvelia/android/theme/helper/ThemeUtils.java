package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General theme utils.
 *
 */
public class ThemeUtils {

   /**
    * Logger.
    */
   private static final Logger logger = LoggerFactory.getLogger(ThemeUtils.class);

   /**
    * Convert given color int to string.
    *
    * @param colorInt Color
    * @return Color string representation
    */
   public static String toHexColor(int colorInt) {
      // The mask drops alpha; for example, 0x80FF0000 gives "#FF0000". The output always has six
      // uppercase hex digits.
      return String.format("#%06X", 0xFFFFFF & colorInt);
   }

   /**
    * If we have an associated navigation bar, add bottom padding and disable
    * clipping to padding so that all controls can be seen.
    *
    * @param dummyContentView The view to add padding to
    */
   public static void applyBottomNavPadding(ViewGroup dummyContentView) {
      if (dummyContentView != null) {
         // Replaces the existing bottom padding rather than adding to it.
         int navHeight = ThemeUtils.getNavigationBarHeight(dummyContentView.getContext());
         if (navHeight > 0) {
            dummyContentView.setPadding(
                     dummyContentView.getPaddingLeft(),
                     dummyContentView.getPaddingTop(),
                     dummyContentView.getPaddingRight(),
                     navHeight
                     );
            // With padding clipping off, children still draw into the bottom padding area.
            dummyContentView.setClipToPadding(false);
         }
      }
   }

   /**
    * Check our specific value containing for the tablet characteristic.
    *
    * @param context Context
    * @return True if so
    */
   public static boolean isTablet(Context context) {
      return context.getResources().getBoolean(R.bool.theme_action_bar_is_tablet);
   }

   /**
    * Check our specific value containing for the GoogleTV characteristic.
    *
    * @param context Context
    * @return True if so
    */
   public static boolean isGoogleTv(Context context) {
      return context.getResources().getBoolean(R.bool.theme_action_bar_is_gtv);
   }

   /**
    * Find regarding screen size, if we have an associated navigation bar.
    *
    * @param context Context
    * @return Navbar size in pixels
    */
   public static int getNavigationBarHeight(Context context) {
      // Stays 0 below API 19.
      int bottomDecorHeight = 0;
      if (Build.VERSION.SDK_INT >= 19) {
         final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         final Display display = windowManager.getDefaultDisplay();
         // Where the screen shrink.
         final DisplayMetrics usableDisplayMetrics = DisplayMetricsHelper.getMetricsCompat(display);
         // With included decor, system ui, etc.
         DisplayMetrics withDecorMetrics = DisplayMetricsHelper.getMetricsForDisplay(display);
         // Full display height minus usable height. A navigation bar placed at the side shrinks
         // width, not height, so it gives 0 here.
         bottomDecorHeight = withDecorMetrics.heightPixels - usableDisplayMetrics.heightPixels;
      }
      return bottomDecorHeight;
   }
}
