/*
 * Callback that receives a sensor alert configuration.
 */
package com.welvelia.android.homescope.listeners;

import com.welvelia.android.homescope.model.AlertConfig;

public interface SensorListener {

    void onSensorReceived(final AlertConfig alert);
}
