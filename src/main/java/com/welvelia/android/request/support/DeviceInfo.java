/*
 * Abstraction over the device facts used when describing the device in requests.
 */
package com.welvelia.android.request.support;

public interface DeviceInfo {
   Long getBootTime();

   String getSerialNumber();

   long getFreeSpace();

   String getManufacturer();

   String getModel();
}
