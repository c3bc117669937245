/*
 * Turns raw sensor values into what the screen shows: percent and battery texts, levels scaled to
 * 0..5, status strings, brand logos, layered battery and network icons, and image URLs with a
 * screen density folder. Every method is static and they share no state. Negative values act as
 * markers throughout: -1 usually means nothing to show, and -2 picks the no-battery text or layer.
 * filterVisibleSensors is the only method that calls another one here, isVisibleFor, for each
 * device.
 */
package com.welvelia.android.homescope.ui.icons;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.welvelia.android.homescope.model.AlertConfig.AlarmMode;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.DetectorUsage;
import com.welvelia.android.homescope.model.DeviceStatus;
import com.welvelia.android.homescope.util.KeyResolver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SensorIcons {
    private static final Logger LOG = LoggerFactory.getLogger(SensorIcons.class);

    public static String formatPercent(int i) {
        if (i == -2 || i == -1) {
            return "";
        }
        return (i * 10) + "%";
    }

    /**
     * Builds a new list in the input's order and leaves the input unchanged. A device whose mode
     * is null makes isVisibleFor throw.
     */
    public static List<Device2> filterVisibleSensors(AlarmMode alarmMode, List<Device2> list) {
        List<Device2> arrayList = new ArrayList();
        for (Device2 device : list) {
            if (isVisibleFor(alarmMode, device.getMode())) {
                arrayList.add(device);
            }
        }
        return arrayList;
    }

    /**
     * ALWAYS_ACTIVE shows in every alarm mode, NOT_USED only in ON, and USED in CUSTOM or ON. Any
     * other usage gives false, and a null usage throws at the switch.
     */
    public static boolean isVisibleFor(AlarmMode alarmMode, DetectorUsage deviceMode) {
        switch (deviceMode) {
            case ALWAYS_ACTIVE:
                return true;
            case NOT_USED:
                return alarmMode == AlarmMode.ON;
            case USED:
                return alarmMode == AlarmMode.CUSTOM || alarmMode == AlarmMode.ON;
            default:
                return false;
        }
    }

    /**
     * Halves and rounds up, so 3 gives 2, 8 gives 4, and 9 or more is capped at 5. Every negative
     * input gives -1.
     */
    public static int toBarLevel(int i) {
        if (i < 0) {
            return -1;
        }
        i = (i + 1) / 2;
        if (i > 5) {
            return 5;
        }
        return i;
    }

    /**
     * 255 is caught before scaling; otherwise (255 + 1) / 2 = 128 would be capped to 5. An
     * ordinary value such as 7 gives 4.
     */
    public static int toSignalLevel(int value) {
        // -2 is kept, -1 and 255 both become -1, other values are scaled to 0..5
        switch (value) {
            case -2:
                return -2;
            case -1:
            case 255:
                return -1;
            default:
                int level = (value + 1) / 2;
                return level > 5 ? 5 : level;
        }
    }

    /**
     * The 0 default is reached only by constants not listed here. A null status throws at the
     * switch.
     */
    public static int getStatusTextRes(DeviceStatus deviceStatus) {
        switch (deviceStatus) {
            case OK:
                return R.string.sensor_status_ok;
            case LOW_BAT:
                return R.string.sensor_status_low_bat;
            case LOW_BAT_SIGNAL:
                return R.string.sensor_status_low_bat_signal;
            case LOW_SIGNAL:
                return R.string.sensor_status_low_signal;
            case NEVER_CONNECTED:
                return R.string.sensor_status_never_connected;
            case UNREACHABLE:
                return R.string.sensor_status_unreachable;
            case UNKNOWN:
                return R.string.sensor_status_unknown;
            default:
                return 0;
        }
    }

    /**
     * Matches on the file name at the end of the string, so any host or folder in front still
     * matches. A null or unknown name gives 0.
     */
    public static int getLogoRes(String str) {
        int i = 0;
        if (str != null) {
            if (str.endsWith("logo_philips.png")) {
                i = R.drawable.logo_philips;
            } else if (str.endsWith("logo_legrand.png")) {
                i = R.drawable.logo_legrand;
            } else if (str.endsWith("logo_netatmo.png")) {
                i = R.drawable.logo_netatmo;
            }
        }
        return i;
    }

    /**
     * Gives null for -1. From API 21 the battery layer list is mutated before its level and alpha
     * change, so other users of that drawable keep their own state. The no-battery layer is opaque
     * only for -2 and hidden otherwise.
     */
    public static Drawable getBatteryIcon(Context context, int i) {
        Drawable drawable;
        int alpha = 0;
        if (i == -1) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = ContextCompat.getDrawable(context, R.drawable.icn_battery).mutate();
            Drawable levelLayer = ((LayerDrawable) drawable).findDrawableByLayerId(R.id.icn_battery_level);
            levelLayer.setLevel(i);
            levelLayer.setColorFilter(ContextCompat.getColor(context, R.color.theme_home_color), PorterDuff.Mode.SRC_ATOP);
            Drawable noBatteryLayer = ((LayerDrawable) drawable).findDrawableByLayerId(R.id.icn_battery_no);
            if (i == -2) {
                alpha = 255;
            }
            noBatteryLayer.setAlpha(alpha);
        } else {
            VectorDrawableCompat background = VectorDrawableCompat.create(context.getResources(), R.drawable.icn_battery_background, null);
            // -2 picks the no-battery vector and 1 to 5 pick the matching level vector. Any other
            // value, 0 included, gives null, and then only the background is drawn.
            VectorDrawableCompat levelIcon = i != -2 ? i != 1 ? i != 2 ? i != 3 ? i != 4 ? i != 5 ? null : VectorDrawableCompat.create(context.getResources(), R.drawable.icn_battery_5, null) : VectorDrawableCompat.create(context.getResources(), R.drawable.icn_battery_4, null) : VectorDrawableCompat.create(context.getResources(), R.drawable.icn_battery_3, null) : VectorDrawableCompat.create(context.getResources(), R.drawable.icn_battery_2, null) : VectorDrawableCompat.create(context.getResources(), R.drawable.icn_battery_1, null) : VectorDrawableCompat.create(context.getResources(), R.drawable.icn_battery_no, null);
            Drawable[] drawables;
            if (levelIcon != null) {
                // Only real levels get the theme tint, so the no-battery vector keeps its own
                // colours.
                if (i >= 0) {
                    levelIcon.setColorFilter(ContextCompat.getColor(context, R.color.theme_home_color), PorterDuff.Mode.SRC_ATOP);
                }
                drawables = new Drawable[]{background, levelIcon};
            } else {
                drawables = new Drawable[]{background};
            }
            drawable = new LayerDrawable(drawables);
        }
        return drawable;
    }

    /**
     * 255 gives the mains text. Any other value is shown as tens of percent, so 4 gives "40%".
     */
    public static String getBatteryLevelText(Context context, int i) {
        if (i == -2 || i == -1) {
            return "";
        }
        return i == 255 ? context.getString(R.string.sensor_battery_level_mains_supply) : (i * 10) + "%";
    }

    /**
     * Gives null for negative levels. Below API 21, icn_network_0 is the background, and levels 1
     * to 5 add one more vector on top of it.
     */
    public static Drawable getNetworkIcon(Context context, int i) {
        if (i < 0) {
            return null;
        }
        Drawable layerDrawable;
        if (Build.VERSION.SDK_INT >= 21) {
            layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.icn_network);
            ((LayerDrawable) layerDrawable).findDrawableByLayerId(R.id.icn_network_levels).setLevel(i);
        } else {
            Drawable[] drawableArr;
            VectorDrawableCompat background = VectorDrawableCompat.create(context.getResources(), R.drawable.icn_network_0, null);
            if (i > 0) {
                VectorDrawableCompat levelIcon;
                switch (i) {
                    case 1:
                        levelIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.icn_network_1, null);
                        break;
                    case 2:
                        levelIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.icn_network_2, null);
                        break;
                    case 3:
                        levelIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.icn_network_3, null);
                        break;
                    case 4:
                        levelIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.icn_network_4, null);
                        break;
                    case 5:
                        levelIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.icn_network_5, null);
                        break;
                    default:
                        levelIcon = null;
                        break;
                }
                drawableArr = new Drawable[]{background, levelIcon};
            } else {
                drawableArr = new Drawable[]{background};
            }
            layerDrawable = new LayerDrawable(drawableArr);
        }
        return layerDrawable;
    }

    /**
     * A null path, an empty path or an absolute URI comes back unchanged.
     */
    public static String resolveImageUrl(Context context, String path) {
        String baseUrl;
        if (path != null) {
            // Relative image paths get the configured root and a density folder in front
            if (!(TextUtils.isEmpty(path) || Uri.parse(path).isAbsolute())) {
                // The root comes from KeyResolver under the key "BU".
                baseUrl = KeyResolver.resolveKey("BU");
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // Picks the folder for the highest density step the screen reaches, so 420 dpi
                // uses /xhdpi/ and 'a.png' becomes the root + "/xhdpi/a.png". Below 240 dpi,
                // /mdpi/ is used.
                if (displayMetrics.densityDpi >= 640) {
                    path = baseUrl + "/xxxhdpi/" + path;
                } else if (displayMetrics.densityDpi >= 480) {
                    path = baseUrl + "/xxhdpi/" + path;
                } else if (displayMetrics.densityDpi >= 320) {
                    path = baseUrl + "/xhdpi/" + path;
                } else {
                    path = displayMetrics.densityDpi >= 240 ? baseUrl + "/hdpi/" + path : baseUrl + "/mdpi/" + path;
                }
            }
        }
        return path;
    }
}
