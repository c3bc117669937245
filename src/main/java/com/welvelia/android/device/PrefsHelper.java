package com.welvelia.android.device;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class help to store/retrieve data securely in Android Preferences.<br>
 * Store/retrieve data in (Context.MODE_PRIVATE) Preference file: com.welvelia.android.prefs
 */
public final class PrefsHelper extends SecurePrefs {

    /*
     * Internal class logger
     */
    private static final Logger log = LoggerFactory.getLogger(PrefsHelper.class);

    /**
     * Retrieve deviceId.
     *
     * @param ctx Current application context.
     * @return deviceId of current device.
     */
    private static String getSafeDeviceId(Context ctx) {
        // A DeviceIdException has already cleared the cached and stored ids, so the second call
        // can rebuild them. Null is returned only if both calls throw.
        String deviceId = null;
        try {
            deviceId = DeviceIds.getDeviceId(ctx);
        } catch (DeviceIdException e) {
            try {
                deviceId = DeviceIds.getDeviceId(ctx);
            } catch (DeviceIdException e2) {
                // Ignored
            }
        }
        return deviceId;
    }

    /**
     * Reads from the persistent file, not "com.welvelia.android.prefs", with a null default.
     */
    public static String getPref(Context context, final String key) {
        return getPersistentString(context, key, null);
    }

    /**
     * Store an integer into a pref. Can't be used for secure prefs.
     *
     * @param ctx   Current application context.
     * @param key   Key of pref.
     * @param value Value to write.
     */
    public static void setPrefInt(Context ctx, String key, int value) {

        // Values are stored as strings and parsed back by the matching getter. putString encrypts
        // both key and value.
        putString(ctx, "com.welvelia.android.prefs", key, Integer.toString(value));
    }

    /**
     * Store a long into a pref. Can't be used for secure prefs.
     *
     * @param ctx   Current application context.
     * @param key   Key of pref.
     * @param value Value to write.
     */
    public static void setPrefLong(Context ctx, String key, long value) {

        putString(ctx, "com.welvelia.android.prefs", key, Long.toString(value));
    }

    /**
     * Store a string into a pref. Can't be used for secure prefs.
     *
     * @param ctx   Current application context.
     * @param key   Key of pref.
     * @param value Value to write.
     */
    public static void setPrefString(Context ctx, String key, String value) {

        putString(ctx, "com.welvelia.android.prefs", key, value);
    }

    /**
     * Store a boolean into a pref. Can't be used for secure prefs.
     *
     * @param ctx   Current application context.
     * @param key   Key of pref.
     * @param value Value to write.
     */
    public static void setPrefBool(Context ctx, String key, boolean value) {

        putString(ctx, "com.welvelia.android.prefs", key, Boolean.toString(value));
    }

    /**
     * Removes all prefs from preference file.
     *
     * @param ctx   Current application context.
     * @param reset if true also remove entirely the persistent preference file.
     */
    public static void resetPrefs(Context ctx, boolean reset) {

        // apply() writes asynchronously. resetPersistentPrefs uses commit() when the clear must be
        // on disk before returning.
        clearPrefs(ctx, "com.welvelia.android.prefs");
        if (reset)
            clearPrefs(ctx, "com.welvelia.android.prefs.persistent");
    }

    /**
     * Removes some prefs from preference file.
     *
     * @param ctx  Current application context.
     * @param keys Keys to delete.
     */
    public static void removePrefs(Context ctx, String... keys) {
        for (final String key : keys) {
        }

        // Keys are encrypted before removal, so they must be the same plain keys used when
        // storing.
        removeKeys(ctx, "com.welvelia.android.prefs", keys);
    }

    /**
     * Retrieve an integer from a pref. Can't be used for secure prefs.
     *
     * @param ctx          Current application context.
     * @param key          Key of pref.
     * @param defaultValue Default value to return in case of error.
     * @return Retrieved value.
     */
    public static int getPrefInt(Context ctx, String key, int defaultValue) {

        // The default applies only when the key is absent. A stored non-integer, or a value that
        // fails to decrypt and arrives as null, makes parseInt throw NumberFormatException.
        return Integer.parseInt(getString(ctx, "com.welvelia.android.prefs", key, Integer.toString(defaultValue)));
    }

    /**
     * Retrieve a long from a pref. Can't be used for secure prefs.
     *
     * @param ctx          Current application context.
     * @param key          Key of pref.
     * @param defaultValue Default value to return in case of error.
     * @return Retrieved value.
     */
    public static long getPrefLong(Context ctx, String key, long defaultValue) {

        // Same rule as getPrefInt. A stored value that doesn't parse as a long throws
        // NumberFormatException.
        return Long.parseLong(getString(ctx, "com.welvelia.android.prefs", key, Long.toString(defaultValue)));
    }

    /**
     * Retrieve a string from a pref. Can't be used for secure prefs.
     *
     * @param ctx          Current application context.
     * @param key          Key of pref.
     * @param defaultValue Default value to return in case of error.
     * @return Retrieved value.
     */
    public static String getPrefString(Context ctx, String key, String defaultValue) {

        return getString(ctx, "com.welvelia.android.prefs", key, defaultValue);
    }

    /**
     * Removes all prefs from preference file.
     *
     * @param ctx          Current application context.
     * @param resetSecured if true remove entirely secured preference file.
     */
    public static void resetPersistentPrefs(Context ctx, boolean resetSecured) {

        // commit() blocks until the files are written.
        clearPrefsCommit(ctx, "com.welvelia.android.prefs");
        if (resetSecured)
            clearPrefsCommit(ctx, "com.welvelia.android.prefs.persistent");
    }

    /**
     * Removes some prefs from persistent preference file.
     *
     * @param ctx  Current application context.
     * @param keys Keys to delete.
     */
    public static void removePersistentPrefs(Context ctx, String... keys) {
        for (final String key : keys) {
        }

        removeKeys(ctx, "com.welvelia.android.prefs.persistent", keys);
    }

    /**
     * Retrieve a boolean from a pref. Can't be used for secure prefs.
     *
     * @param ctx          Current application context.
     * @param key          Key of pref.
     * @param defaultValue Default value to return in case of error.
     * @return Retrieved value.
     */
    public static boolean getPrefBool(Context ctx, String key, boolean defaultValue) {

        // parseBoolean never throws. Anything other than "true" (any case), including a value that
        // fails to decrypt, reads as false.
        return Boolean.parseBoolean(getString(ctx, "com.welvelia.android.prefs", key, Boolean.toString(defaultValue)));
    }

    /**
     * Store an integer into a pref. Can't be used for secure prefs.
     *
     * @param ctx   Current application context.
     * @param key   Key of pref.
     * @param value Value to write.
     */
    public static void setPersistentInt(Context ctx, String key, int value) {

        putString(ctx, "com.welvelia.android.prefs.persistent", key, Integer.toString(value));
    }

    /**
     * Store a string into a pref. Can't be used for secure prefs.
     *
     * @param ctx   Current application context.
     * @param key   Key of pref.
     * @param value Value to write.
     */
    public static void setPersistentString(Context ctx, String key, String value) {

        putString(ctx, "com.welvelia.android.prefs.persistent", key, value);
    }

    /**
     * Store a boolean into a pref. Can't be used for secure prefs.
     *
     * @param ctx   Current application context.
     * @param key   Key of pref.
     * @param value Value to write.
     */
    public static void setPersistentBool(Context ctx, String key, boolean value) {

        putString(ctx, "com.welvelia.android.prefs.persistent", key, Boolean.toString(value));
    }

    /**
     * Removes some prefs from persistent preference file.
     *
     * @param ctx  Current application context.
     * @param keys Keys to delete.
     */
    public static void removePersistentPrefsCommit(Context ctx, String... keys) {
        for (final String key : keys) {
        }

        removeKeysCommit(ctx, "com.welvelia.android.prefs.persistent", keys);
    }

    /**
     * Retrieve an integer from a pref. Can't be used for secure prefs.
     *
     * @param ctx          Current application context.
     * @param key          Key of pref.
     * @param defaultValue Default value to return in case of error.
     * @return Retrieved value.
     */
    public static int getPersistentInt(Context ctx, String key, int defaultValue) {

        // A stored non-integer, or an undecryptable value, throws NumberFormatException.
        return Integer.parseInt(getString(ctx, "com.welvelia.android.prefs.persistent", key, Integer.toString(defaultValue)));
    }

    /**
     * Retrieve a string from a pref. Can't be used for secure prefs.
     *
     * @param ctx          Current application context.
     * @param key          Key of pref.
     * @param defaultValue Default value to return in case of error.
     * @return Retrieved value.
     */
    public static String getPersistentString(Context ctx, String key, String defaultValue) {

        return getString(ctx, "com.welvelia.android.prefs.persistent", key, defaultValue);
    }

    /**
     * Removes some prefs from persistent preference file.
     *
     * @param ctx  Current application context.
     * @param keys Keys to delete.
     */
    public static void removeSecurePrefs(Context ctx, String... keys) {
        for (String key : keys) {
            // Each secure value has a companion key + "_dId" holding the device id it was bound
            // to. Both are removed.
            removePersistentPrefs(ctx, key, key + "_dId");
        }
    }

    /**
     * Retrieve a boolean from a pref. Can't be used for secure prefs.
     *
     * @param ctx          Current application context.
     * @param key          Key of pref.
     * @param defaultValue Default value to return in case of error.
     * @return Retrieved value.
     */
    public static boolean getPersistentBool(Context ctx, String key, boolean defaultValue) {

        return Boolean.parseBoolean(getString(ctx, "com.welvelia.android.prefs.persistent", key, Boolean.toString(defaultValue)));
    }

    /**
     * Store a secure value into preference file.
     *
     * @param ctx   Current application context.
     * @param key   Key of value.
     * @param value value to write securely.
     */
    public static void setSecurePrefs(Context ctx, String key, String value) {

        // The value is written first, then its device id binding. If no device id can be obtained,
        // the binding is written as null, which removes that entry, so getSecurePrefs returns its
        // default.
        setPersistentString(ctx, key, value);
        setPersistentString(ctx, key + "_dId", getSafeDeviceId(ctx));
    }

    /**
     * Removes some prefs from persistent preference file.
     *
     * @param ctx  Current application context.
     * @param keys Keys to delete.
     */
    public static void removeSecurePrefsCommit(Context ctx, String... keys) {
        for (String key : keys) {
            // Same pairing as removeSecurePrefs, but written synchronously.
            removePersistentPrefsCommit(ctx, key, key + "_dId");
        }
    }

    /**
     * Retrieve a secure value from preference file. (Stored using
     * {@link #setSecurePrefs(Context, String, String) setPrefSecure}.)
     *
     * @param ctx          Current application context.
     * @param key          Key of stored value.
     * @param defaultValue value to return in case of error.
     * @return stored value or default value in case of error.
     */
    public static String getSecurePrefs(Context ctx, String key, String defaultValue) {

        try {
            // A missing binding leaves storedDeviceId null, so equalsIgnoreCase fails and
            // defaultValue is returned.
            String value = getPersistentString(ctx, key, defaultValue);
            String storedDeviceId = getPersistentString(ctx, key + "_dId", null);
            String deviceId = getSafeDeviceId(ctx);
            // A value bound to another device id is ignored, not deleted. Only an exception
            // deletes it.
            if (deviceId == null || !deviceId.equalsIgnoreCase(storedDeviceId)) {
                return defaultValue;
            }

            return value;
        } catch (Exception e) {
            // Any exception while reading drops both the value and its binding.
            removeSecurePrefs(ctx, key);
        }

        return defaultValue;
    }
}
