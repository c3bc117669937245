package com.welvelia.android.theme.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Helper to gather requested infos for current display.
 *
 */
public abstract class DisplayMetricsHelper {

   /**
    * For given context, provide info regarding metrics of the default display.
    *
    * @param context Context
    * @return DisplayMetrics
    * @see WindowManager
    */
   public static DisplayMetrics getDisplayMetrics(Context context) {
      final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      final Display display = windowManager.getDefaultDisplay();
      return getMetricsForDisplay(display);
   }

   /**
    * For given display, provide info regarding metrics.
    *
    * @param display Display
    * @return DisplayMetrics
    */
   protected static DisplayMetrics getMetricsForDisplay(Display display) {
      // On API 17+ getRealMetrics includes system decorations such as the navigation bar. Below
      // that, hidden raw-size methods are tried.
      return Build.VERSION.SDK_INT >= 17 ? getRealMetrics(display) : getRawMetrics(display);
   }

   /**
    * For given Display, use compatibility layer to gather basic info.
    *
    * @param display Display
    * @return DisplayMetrics
    */
   protected static DisplayMetrics getMetricsCompat(Display display) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      // getMetrics gives the usable area, with decor areas such as the navigation bar removed.
      display.getMetrics(displayMetrics);
      return displayMetrics;
   }

   /**
    * For given Display, use invasive API to fetch raw resolution, falling back
    * to the basic metrics when it is not available.
    *
    * @param display Display
    * @return DisplayMetrics
    */
   protected static DisplayMetrics getRawMetrics(Display display) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      try {
         // Hidden methods are looked up by reflection, and any failure falls back to getMetrics.
         // On success only width and height are filled in; the other fields keep DisplayMetrics
         // defaults.
         Method mGetRawH = Display.class.getMethod("getRawHeight");
         Method mGetRawW = Display.class.getMethod("getRawWidth");
         int realWidth = (Integer) mGetRawW.invoke(display);
         int realHeight = (Integer) mGetRawH.invoke(display);
         displayMetrics.widthPixels = realWidth;
         displayMetrics.heightPixels = realHeight;
      } catch (Exception e) {
         displayMetrics = DisplayMetricsHelper.getMetricsCompat(display);
      }
      return displayMetrics;
   }

   /**
    * For given Display, use API 17 way to gather infos.
    *
    * @param display Display
    * @return DisplayMetrics
    */
   @TargetApi(17)
   protected static DisplayMetrics getRealMetrics(Display display) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      // Callers must gate this on API 17, as getMetricsForDisplay does.
      display.getRealMetrics(displayMetrics);
      return displayMetrics;
   }
}
