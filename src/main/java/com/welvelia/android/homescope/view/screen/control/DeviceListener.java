package com.welvelia.android.homescope.view.screen.control;

import com.welvelia.android.homescope.data.model.CameraSupport;

/**
 * Device listener
 */
public interface DeviceListener {

   /**
    * Receives the camera the user picked.
    */
   void onDeviceSelected(CameraSupport device);
   

}
