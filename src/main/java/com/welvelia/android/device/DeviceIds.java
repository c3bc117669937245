/*
 * Resolves a device identifier and caches it in static fields, backed by the encrypted persistent
 * preference file. getDeviceId fills the cache through loadIds, which takes a stored device id
 * first, then the Android ID, then the installation UUID, and stores its choice. The Android ID
 * passes through resolvePref, which compares it with its stored copy and on a mismatch wipes the
 * cached and stored ids before it throws.
 */
package com.welvelia.android.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.List;

public class DeviceIds extends SecurePrefs {
    private static final Logger log = LoggerFactory.getLogger(DeviceIds.class);

    /**
     * A listed Android ID counts as absent, so the stored Device.AID copy, if any, is used in its
     * place.
     */
    private static final String[] knownFakeAndroidIds = new String[]{"9774d56d682e549c"};

    private static final IdCache cache = new IdCache();
    private static String model = null;
    private static String buildDisplay = null;

    public static String getModel() {
        if (model != null) {
            return model;
        }
        model = android.os.Build.MODEL;
        return model;
    }

    /**
     * loadIds runs only while cache.deviceId is null, so a call after resetCache reloads the ids.
     */
    public static String getDeviceId(Context ctx) throws DeviceIdException {
        if (cache.deviceId == null)
            loadIds(ctx);
        return cache.deviceId;
    }

    private static String resolvePref(Context ctx, String key, String val) throws DeviceIdException {
        final String cachedDeviceId = getString(ctx, "com.welvelia.android.prefs.persistent", key, null);
        // Le stockage existant contient une autre valeur, fake ?
        if (null != cachedDeviceId && null != val && !cachedDeviceId.equals(val)) {
            // With the stored copies removed, the next lookup finds none and stores the new value
            // as the first one.
            resetCache(ctx);
            throw new DeviceIdException(key + " value is spoofed");
        }
        // Pas de stockage, on cree la donnée
        if (null == cachedDeviceId && null != val) {
            putString(ctx, "com.welvelia.android.prefs.persistent", key, val);
        }
        // Si on ne connait pas la valeur de l'id, on prend stockage existant
        if (null != cachedDeviceId && null == val) {
            return cachedDeviceId;
        }
        // Sinon, on prend la valeur fournie
        return val;
    }

    public static String getBuildVersion() {
        if (buildDisplay != null) {
            return buildDisplay;
        }

        // A MODEL equal to "Galaxy" in any case gets Build.TIME, in milliseconds, in place of the
        // display string.
        if (getModel().equalsIgnoreCase("samsung galaxy")
                || getModel().equalsIgnoreCase("galaxy")) {
            buildDisplay = Long.toString(android.os.Build.TIME);
        } else {
            buildDisplay = android.os.Build.DISPLAY;
        }
        return buildDisplay;
    }

    public static void resetCache(Context ctx) {

        cache.deviceId = null;
        cache.androidId = null;
        cache.installationId = null;

        // Installation.ID is kept here, and InstallationId's own static copy is left as it is.
        removeKeys(ctx, "com.welvelia.android.prefs.persistent", "Device.ID", "Device.AID");
    }

    public static String getAndroidId(Context ctx) throws DeviceIdException {
        if (cache.androidId == null) {
            cache.androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            List<String> fakeIds = Arrays.asList(knownFakeAndroidIds);
            if (fakeIds.contains(cache.androidId)) {
                cache.androidId = null;
            }
            cache.androidId = resolvePref(ctx, "Device.AID", cache.androidId);
        }
        return cache.androidId;
    }

    public static class IdCache {
        public String deviceId = null;
        public String androidId = null;
        public String installationId = null;
    }

    /**
     * Each id is loaded only if it is still null. If getAndroidId throws, installationId stays
     * unloaded and the exception reaches the caller.
     */
    private static synchronized IdCache loadIds(Context ctx) throws DeviceIdException {
        if (cache.deviceId == null)
            cache.deviceId = getString(ctx, "com.welvelia.android.prefs.persistent", "Device.ID", null);
        if (cache.androidId == null)
            cache.androidId = getAndroidId(ctx); // If fail exception thrown from here
        if (cache.installationId == null)
            cache.installationId = InstallationId.getInstallationId(ctx);

        // Blank counts as missing: a stored id of "  " with Android ID "abc" yields "abc". The
        // chosen id is stored so that later runs read it first.
        if (cache.deviceId == null || cache.deviceId.trim().equalsIgnoreCase("")) {
            if (cache.androidId == null || cache.androidId.trim().equalsIgnoreCase(""))
                if (cache.installationId == null || cache.installationId.trim().equalsIgnoreCase(""))
                    cache.deviceId = "generic_error_device_id";
                else
                    cache.deviceId = cache.installationId;
            else
                cache.deviceId = cache.androidId;
            putString(ctx, "com.welvelia.android.prefs.persistent", "Device.ID", cache.deviceId);
        }
        return cache;
    }

}
