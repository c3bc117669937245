/*
 * Reads device facts from Android's Build constants, the system clocks and a StatFs over the data
 * partition.
 */
package com.welvelia.android.request.support;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

public class DeviceInfoImpl implements DeviceInfo {
   private Context context;
   private final StatFs statFs;
   private final long blockSize;

   public DeviceInfoImpl(Context context) {
      this.context = context;
      // The StatFs and its block size are captured once here, and getFreeSpace reuses them without
      // refreshing; the long getters are used from JELLY_BEAN_MR2 on, where they exist.
      statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
         blockSize = statFs.getBlockSizeLong();
      } else {
         blockSize = statFs.getBlockSize();
      }
   }


   @Override
   public Long getBootTime() {
      // Gives the wall-clock boot time in ms as now minus the time since boot, e.g. 1,000,000 −
      // 400,000 = 600,000.
      return System.currentTimeMillis() - SystemClock.elapsedRealtime();
   }

   @Override
   public String getSerialNumber() {
      String serialNumber = "";
      return serialNumber;
   }

   @Override
   public long getFreeSpace() {
      long free;
      if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
         free = statFs.getAvailableBlocksLong();
      } else {
         free = statFs.getAvailableBlocks();
      }
      // Free bytes = available blocks × block size, e.g. 1,000 × 4,096 = 4,096,000.
      free *= blockSize;
      return free;
   }

   @Override
   public String getManufacturer() {
      return Build.MANUFACTURER;
   }

   @Override
   public String getModel() {
      return Build.MODEL;
   }
}
