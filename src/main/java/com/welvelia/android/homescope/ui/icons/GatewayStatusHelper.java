package com.welvelia.android.homescope.ui.icons;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.AlertConfig.Bearer;
import com.welvelia.android.homescope.model.AlertConfig.DongleStatus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class GatewayStatusHelper {

    private static final Logger LOG = LoggerFactory.getLogger(GatewayStatusHelper.class);

    /**
     * Reads getNetatmoAccountStatus. -1 gives the undetected text and sets the flag, and 1 gives OK and
     * clears it. Other values give the default text and leave the flag as it was.
     */
    public static int getNetatmoStatusRes(AlertConfig alertConfig, AtomicBoolean atomicBoolean) {
        switch (alertConfig.getNetatmoAccountStatus()) {
            case -1:
                atomicBoolean.set(true);
                return R.string.system_gateway_item_netatmo_undetected;
            case 1:
                atomicBoolean.set(false);
                return R.string.sensor_status_ok;
            default:
                return R.string.domain_system_gateway_default;
        }
    }

    /**
     * Returns 0 when the gateway is unreachable or on battery or GSM backup, otherwise the theme colour.
     */
    public static int getStatusTint(Context context, AlertConfig alertConfig) {
        if (alertConfig.isGatewayUnreachable() || alertConfig.isBatteryBackup() || alertConfig.isGsmBackup()) {
            return 0;
        }
        return ContextCompat.getColor(context, R.color.theme_home_color);
    }

    /**
     * Unreachable is checked first, so it wins over battery and GSM backup. With neither the check icon
     * is used.
     */
    public static int getStatusIconRes(AlertConfig alertConfig) {
        return alertConfig.isGatewayUnreachable() ? R.drawable.ic_accessoires_croix : (alertConfig.isBatteryBackup() || alertConfig.isGsmBackup()) ? R.drawable.ic_accessoires_exclamation : R.drawable.ic_accessoires_coche;
    }

    /**
     * Uses the same unreachable-first order as the icon. Battery with GSM, battery only and GSM only each
     * have their own text. With none of them the caller's fallback i is returned.
     */
    public static int getGatewayMessageRes(AlertConfig alertConfig, int i) {
        return alertConfig.isGatewayUnreachable() ? R.string.domain_system_gateway_unreachable : (alertConfig.isBatteryBackup() || alertConfig.isGsmBackup()) ? (alertConfig.isBatteryBackup() && alertConfig.isGsmBackup()) ? R.string.domain_system_gateway_battery_gsm_used : alertConfig.isBatteryBackup() ? R.string.domain_system_gateway_battery_used : R.string.domain_system_gateway_gsm_used : i;
    }

    /**
     * -1 flags the missing dongle. For state 1, any status other than PIN_OK sets the flag. The
     * flag is never cleared here.
     */
    public static int getDongleStatusRes(AlertConfig alertConfig, AtomicBoolean atomicBoolean) {
        switch (alertConfig.getDongle3gState()) {
            case -1:
                atomicBoolean.set(true);
                return R.string.domain_system_gateway_dongle_3g_notfound;
            case 1:
                DongleStatus dongleStatus = alertConfig.getDongleStatus();
                if (dongleStatus == DongleStatus.PIN_OK) {
                    return DongleStatus.getDongleStatusRes(dongleStatus);
                }
                atomicBoolean.set(true);
                return DongleStatus.getDongleStatusRes(dongleStatus);
            default:
                return R.string.domain_system_gateway_default;
        }
    }

    /**
     * Only PIN_OK builds the text from the GSM operator and the bearer label, and every other status
     * sets the flag. A null status throws at the switch.
     */
    public static String getPinStatusText(Context context, AlertConfig alertConfig, AtomicBoolean atomicBoolean) {
        DongleStatus dongleStatus = alertConfig.getDongleStatus();
        switch (dongleStatus) {
            case PIN_OK:
                return context.getString(R.string.domain_system_gateway_mobile_network_pinok, alertConfig.getGsmOperator(), context.getString(Bearer.getBearerLabelRes(alertConfig.getBearer())));
            default:
                atomicBoolean.set(true);
                return context.getString(DongleStatus.getDongleStatusRes(dongleStatus));
        }
    }

    /**
     * The icon and the tint come from the same channel flags, so they always agree.
     */
    public static void applyStatusIcon(ImageView imageView, AlertConfig alertConfig) {
        imageView.setImageResource(getStatusIconRes(alertConfig));
        imageView.setColorFilter(getStatusTint(imageView.getContext(), alertConfig));
    }

    /**
     * Maps a 0..100 level to 0..5, rounding to nearest: 29 gives 1, 50 gives 3, and 90 or more
     * gives 5. -2 is kept and every other negative becomes -1.
     */
    public static int getSignalLevel(AlertConfig alertConfig) {
        int batteryLevel = alertConfig.getBatteryLevel();
        if (batteryLevel >= 0) {
            batteryLevel = Math.round(((float) batteryLevel) / 20.0f);
            return batteryLevel > 5 ? 5 : batteryLevel;
        } else if (batteryLevel == -2) {
            return -2;
        } else {
            return -1;
        }
    }

    /**
     * Reads getLegrandDongleState. Unlike getNetatmoStatusRes and getHueStatusRes, 1 returns OK without
     * clearing the flag.
     */
    public static int getLegrandStatusRes(AlertConfig alertConfig, AtomicBoolean atomicBoolean) {
        switch (alertConfig.getLegrandDongleState()) {
            case -1:
                atomicBoolean.set(true);
                return R.string.system_gateway_item_legrand_undetected;
            case 1:
                return R.string.sensor_status_ok;
            default:
                return R.string.domain_system_gateway_default;
        }
    }

    /**
     * A charging battery, or no battery backup, shows the mains text. Otherwise the battery life is
     * in minutes: up to 60 it is shown as minutes, and above that as hours plus two-digit minutes,
     * so 125 gives 2 and "05".
     */
    public static String getPowerText(Context context, AlertConfig alertConfig) {
        if (alertConfig.isBatteryCharging() || !alertConfig.isBatteryBackup()) {
            return context.getString(R.string.domain_system_gateway_power_sector);
        }
        int delay = alertConfig.getBatteryLifeMinutes();
        if (delay <= 60) {
            return context.getString(R.string.domain_system_gateway_power_battery_autonomy_mn, delay);
        }
        int minutes = delay % 60;
        return context.getString(R.string.domain_system_gateway_power_battery_autonomy_hour, delay / 60, minutes / 10 + "" + minutes % 10);
    }

    /**
     * Only -2 counts as unplugged.
     */
    public static int getBatteryPlugRes(AlertConfig alertConfig) {
        return alertConfig.getBatteryLevel() == -2 ? R.string.domain_system_gateway_power_battery_unplugged : R.string.domain_system_gateway_power_battery_plugged;
    }

    /**
     * Reads getHueHubStatus with the same -1 and 1 rule as getNetatmoStatusRes.
     */
    public static int getHueStatusRes(AlertConfig alertConfig, AtomicBoolean atomicBoolean) {
        switch (alertConfig.getHueHubStatus()) {
            case -1:
                atomicBoolean.set(true);
                return R.string.system_gateway_item_hue_hub_undetected;
            case 1:
                atomicBoolean.set(false);
                return R.string.sensor_status_ok;
            default:
                return R.string.domain_system_gateway_default;
        }
    }

    /**
     * Only a positive dongle state gives a level. The battery level is divided by 20 and
     * truncated, so 59 gives 2 and 100 or more gives 5. Any other dongle state gives -1.
     */
    public static int getBatteryBarLevel(AlertConfig alertConfig) {
        if (alertConfig.getDongle3gState() > 0) {
            int networkLevel = alertConfig.getBatteryLevel() / 20;
            return networkLevel > 5 ? 5 : networkLevel;
        }
        return -1;
    }
}
