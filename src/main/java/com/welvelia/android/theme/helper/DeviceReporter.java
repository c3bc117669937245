/*
 * Builds a plain-text device report, one "key [value]" line per item, from build constants,
 * package features, network state, device identity and JVM system properties. Each append method
 * takes an optional builder, creates one when given null and returns the builder it wrote to, so
 * callers can chain calls or reuse the builder. sendErrorReport joins these sections into one body
 * and passes it to EmailIntentHelper, with a subject built from the app label and version.
 */
package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.welvelia.android.drawing.EmailIntentHelper;
import com.welvelia.android.device.DeviceIdException;
import com.welvelia.android.device.DeviceIds;
import com.welvelia.android.network.NetworkUtils;

import java.util.Properties;

/**
 * Rapporte les informations sur le device dans un format standardisé.
 */
public class DeviceReporter {
    /**
     * Logger
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DeviceReporter.class);

    /**
     * Needs a non-null context, which is read for package features, network state and the
     * connectivity service. Only the manufacturer line is guarded: if reading it throws, that line
     * is left out and the rest still follows.
     */
    @SuppressLint("HardwareIds")
    public static StringBuilder appendDeviceInfo(Context context, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        try {
            sb.append("common.build.manufacturer [").append(Build.MANUFACTURER).append("]\n");
        }
        catch(Exception e) {
        }
        sb.append("common.build.serial [").append(Build.SERIAL).append("]\n");
        sb.append("common.build.model [").append(Build.MODEL).append("]\n");
        sb.append("common.version.sdk [").append(Build.VERSION.SDK_INT).append("]\n");
        sb.append("common.version.release [").append(Build.VERSION.RELEASE).append("]\n");
        sb.append("common.build.product [").append(Build.PRODUCT).append("]\n");

        // Feature flags are appended as true or false, for example "common.telephony_supported
        // [true]".
        sb.append("common.telephony_supported [").append(
            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)).append(
            "]\n");
        sb.append("common.multitouch_supported [").append(
            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)).append(
            "]\n");


        sb.append("common.network.wifi.connected [").append(NetworkUtils.isWifiConnected(context)).append(
            "]\n");
        sb.append("common.network.wifi.enabled [").append(NetworkUtils.isWifiEnabled(context)).append(
            "]\n");
        sb.append("common.network.wifi.ssid [").append(NetworkUtils.getWifiSsid(context)).append("]\n");
        sb.append("common.network.ethernet.enabled [").append(
            NetworkUtils.isEthernetConnected(context)).append(
            "]\n");
        sb.append("common.network.plane_mode [").append(NetworkUtils.isAirplaneModeOn(context)).append(
            "]\n");
        sb.append("common.network.roaming [").append(NetworkUtils.isRoaming(context)).append("]\n");

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        // When no mobile network info exists, the APN line is still written, with empty brackets:
        // "common.network.apn []".
        final NetworkInfo ni2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        sb.append("common.network.apn [").append(ni2 != null ? ni2.getExtraInfo() : "").append(
            "]\n");
        return sb;
    }

    /**
     * Only keys that are Strings are written, each as "system.props.<key> [value]", in whatever
     * order the property key set yields them.
     */
    public static StringBuilder appendSystemProperties(StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        final Properties sysProps = System.getProperties();
        for (Object key : sysProps.keySet()) {
            if (key instanceof String) {
                sb.append("system.props.").append(key).append(" [").append(sysProps.getProperty((String) key)).append("]\n");
            }
        }
        return sb;
    }

    /**
     * The body is assembled in a fixed order: device info, then device identity, then the caller's
     * text appended as is with no separator added (skipped when null), then system properties.
     */
    public static void sendErrorReport(Activity activity, String customInfos) {
        // These defaults stay in place when the package lookup throws NameNotFoundException, so
        // the version then reads "unknown".
        String versionName = "unknown";
        int appRes = 0;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = info.versionName;
            appRes = info.applicationInfo.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to do
        }
        String subject = activity.getString(
                R.string.theme_help_report_subject,
                activity.getString(appRes), versionName);

        StringBuilder body = new StringBuilder();
        // appendDeviceInfo and appendDeviceIdentity write into body directly, so their return
        // values are not needed here.
        appendDeviceInfo(activity, body);
        appendDeviceIdentity(activity, body);
        if (customInfos != null) {
            body.append(customInfos);
        }
        appendSystemProperties(body);
        EmailIntentHelper.shareByEmail(activity, subject, activity.getString(
                R.string.theme_help_report_body, activity.getString(
                        R.string.theme_help_report_body_inner), body.toString()),
                R.string.theme_help_report_recipient, R.string.theme_help_home_about_support);
    }

    /**
     * A DeviceIdException leaves the placeholder "generic_error_device_id" in the id line instead
     * of failing the report, and the platform name line is always "android".
     */
    public static StringBuilder appendDeviceIdentity(Context context, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }

        String deviceId = "generic_error_device_id";
        try {
            deviceId = DeviceIds.getDeviceId(context);
        } catch (DeviceIdException e) {
            // Nothing to do
        }

        sb.append("sea.device.id [").append(deviceId).append("]\n");
        sb.append("sea.device.name [").append(DeviceIds.getModel()).append("]\n");
        sb.append("sea.device.version [").append(DeviceIds.getBuildVersion()).append("]\n");
        sb.append("sea.platform.name [").append("android").append("]\n");
        sb.append("sea.platform.version [").append(Build.VERSION.RELEASE).append("]\n");
        sb.append("sea.sim.code [").append(NetworkUtils.getCachedSimCode(context)).append("]\n");
        return sb;
    }
}
