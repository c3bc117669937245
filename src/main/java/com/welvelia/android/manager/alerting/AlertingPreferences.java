package com.welvelia.android.manager.alerting;

import android.content.Context;

import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.sea.common.StaticStoreFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preferences related to alerting
 *
 */
public class AlertingPreferences {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlertingPreferences.class);

    /**
     * Enables or disables push notifications alerting
     *
     * @param context Environmental parameters
     * @param enabled True to enable, false otherwise
     */
    public static void setAlertingEnabled(Context context, boolean enabled) {
        PrefsHelper.setPrefBool(context, "alertingEnabled", enabled);
        // Also writes the store install id, "7" when enabled and "0" when disabled.
        StaticStoreFactory.getInstance().getStorePreferencesHelper().savePushSettings(context, enabled ? "7" : "0");
    }

    /**
     * Checks if push notifications are allowed on a device
     *
     * @param context Environmental parameters
     * @return True if allowed, false otherwise
     */
    public static boolean isAlertingEnabled(Context context) {
        // Alerting counts as enabled until it is explicitly set to false.
        return PrefsHelper.getPrefBool(context, "alertingEnabled", true);
    }

}
