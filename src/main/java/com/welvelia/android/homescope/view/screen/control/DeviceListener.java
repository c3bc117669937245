/*
 * Callback through which a selected Camera2 is handed to a listener.
 */
package com.welvelia.android.homescope.view.screen.control;

import com.welvelia.android.homescope.model.Camera2;

/**
 * Device listener
 */
public interface DeviceListener {

   void onDeviceSelected(Camera2 device);
   

}
