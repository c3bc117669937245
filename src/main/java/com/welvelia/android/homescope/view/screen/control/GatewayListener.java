/*
 * Callbacks for the gateway screen: one receives the chosen AlertConfig.AlarmMode, and the other
 * three report add, edit and delete clicks.
 */
package com.welvelia.android.homescope.view.screen.control;

import com.welvelia.android.homescope.model.AlertConfig;

/**
 * Gateway screen listener
 */
public interface GatewayListener {
   void onAlarmModeSelected(AlertConfig.AlarmMode mode);
   void onAddClicked();
   void onEditClicked();
   void onDeleteClicked();
}
