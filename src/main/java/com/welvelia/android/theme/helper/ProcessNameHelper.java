/*
 * Finds the calling process's name by matching its pid against the running app processes that
 * ActivityManager reports. It returns an empty string when that list is null or no entry matches;
 * null entries are skipped.
 */
package com.welvelia.android.theme.helper;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to retrieve process name.
 */
public class ProcessNameHelper {

   /**
    * Logger.
    */
   private static final Logger logger = LoggerFactory.getLogger(ProcessNameHelper.class);

   /**
    * @param context Context
    * @return The Android Process name
    */
   public static String getCurrentProcessName(Context context) {

      long now = System.currentTimeMillis();
      int pid = android.os.Process.myPid();

      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
      if (infos != null) {
         for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info != null && info.pid == pid) {
               now = System.currentTimeMillis() - now;
               return info.processName;
            }
         }
      }
      return "";
   }
}
