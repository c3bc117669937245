package com.welvelia.android.manager.storage;

import android.content.Context;

import com.welvelia.android.network.NetworkUtils;
import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.applicationmanager.init.AppListModule;
import com.welvelia.android.applicationmanager.init.ModuleStatus;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers over PrefsHelper keys and the shared store preferences helper.
 */
public class ManagerPreferences {

    /* ****************************** ATTRIBUTES ****************************** */

    /** Standard logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ManagerPreferences.class);

    /* ****************************** PREFERENCES ****************************** */

    private static final StorePreferencesHelper preferences = StaticStoreFactory.getInstance().getStorePreferencesHelper();

    /**
     * Store switch status
     *
     * @param context the context.
     * @param status the status.
     * @param resetCreds true to clear the stored tokens.
     * @param resetStore true to clear the store preferences.
     */
    public static void setEnabledWithReset(Context context, boolean status, boolean resetCreds, boolean resetStore) {
        // Resets persistent prefs with status; disabling also commits the removal of the stored
        // login and password.
        PrefsHelper.resetPersistentPrefs(context, status);

        if (!status) {
            PrefsHelper.removeSecurePrefsCommit(context, "com.welvelia.android.applicationmanager.ags.login", "com.welvelia.android.applicationmanager.ags.password");
        }

        // resetCreds clears the stored tokens; resetStore clears the app list preferences.
        if (resetCreds) {
            getPreferences().clearTokens(context);
        }

        if (resetStore) {
            AppListModule.clearPreferences(context);
        }
    }

    /**
     * Store switch status and reset tokens and store preferences
     *
     * @param context the context.
     * @param status the status.
     */
    public static void setEnabled(Context context, boolean status) {
        // Always clears tokens and store preferences as well.
        setEnabledWithReset(context, status, true, true);
    }

    /**
     * Save the login/password into shared prefs
     *
     * @param context the context.
     * @param login the login.
     * @param pass the password.
     */
    public static void saveCredentials(Context context, String login, String pass) {
        // Nothing is written unless both login and pass are non-null; any exception is swallowed
        // and writes done before it remain.
        try {
            if (login != null && pass != null) {
                PrefsHelper.setSecurePrefs(context, "com.welvelia.android.applicationmanager.ags.login", login);
                PrefsHelper.setSecurePrefs(context, "com.welvelia.android.applicationmanager.ags.password", pass);

                // save the credentials
                getPreferences().saveCredentials(context, login, pass);
            }
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * Load the login/password from shared prefs
     *
     * @param context the context.
     * @return the login and password, or null
     */
    public static String[] loadCredentials(Context context) {
        // Returns null unless both values are stored; a read failure also gives null.
        String[] credentials = null;
        try {
            String login = PrefsHelper.getSecurePrefs(context, "com.welvelia.android.applicationmanager.ags.login", null);
            String password = PrefsHelper.getSecurePrefs(context, "com.welvelia.android.applicationmanager.ags.password", null);

            if (login != null && password != null) {
                credentials = new String[] { login, password };
            }
        } catch (Exception e) {
            // nothing to do here
        }

        return credentials;
    }

    /* **************************************************************************************************
     * Launch
     * ***************************************************************************************************/

    /**
     * Load the App Manager status
     *
     * @param context the context.
     * @return the current status.
     */
    public static ModuleStatus loadLaunchConfig(Context context) {

        String oldSimSerialNumber = PrefsHelper.getPrefString(context, "com.welvelia.android.applicationmanagersim.card.id", null);
        boolean hasBeenLaunched = PrefsHelper.getPrefBool(context, "com.welvelia.android.applicationmanagerhas.been.launched", false);

        String simSerialNumber = "fake-sim-serial-number";

        ModuleStatus status = new ModuleStatus();

        // Every branch sets pending to true, which saveLaunchConfig writes as the launched flag
        // when dirty is set.
        if (hasBeenLaunched) {
            if (oldSimSerialNumber == null) {
                status.pending = true;
                status.label = simSerialNumber;
                status.active = true;
                status.dirty = true;
            } else if (oldSimSerialNumber.equals(simSerialNumber)) {
                status.pending = true;
                status.label = simSerialNumber;
                status.active = false;
                status.dirty = false;
            } else if (simSerialNumber != null && simSerialNumber.equals(simSerialNumber)) {
                status.pending = true;
                status.label = simSerialNumber;
                status.active = false;
                status.dirty = false;
            } else if (oldSimSerialNumber.equals(simSerialNumber) && !simSerialNumber.equals(simSerialNumber)) {
                status.pending = true;
                status.label = simSerialNumber;
                status.active = false;
                status.dirty = true;
            } else if (NetworkUtils.isAirplaneModeOn(context)) {
                status.pending = true;
                status.label = oldSimSerialNumber;
                status.active = false;
                status.dirty = false;
            } else {
                status.pending = true;
                status.label = simSerialNumber;
                status.active = true;
                status.dirty = true;
            }

        } else {
            // first launch --> reset
            status.pending = true;
            status.label = simSerialNumber;
            status.active = true;
            status.dirty = true;
        }

        return status;
    }

    /**
     * Save the App Manager status
     *
     * @param context the context.
     * @param status the current status.
     */
    public static void saveLaunchConfig(Context context, ModuleStatus status) {
        // The launched flag is written only when dirty, taking the value of pending; the card id
        // is always written.
        if (status.dirty) {
            PrefsHelper.setPrefBool(context, "com.welvelia.android.applicationmanagerhas.been.launched", status.pending);
        }

        PrefsHelper.setPrefString(context, "com.welvelia.android.applicationmanagersim.card.id", status.label);
    }

    /* **************************************************************************************************
     * Last used version
     * ***************************************************************************************************/

    /**
     * Renvoie la derniere version de l'application utilise
     *
     * @param context the context.
     * @param version the version.
     * @return previous version
     */
    public static String swapLastUsedVersion(Context context, String version) {
        // Returns the version stored before this call, or null if none; a null version writes
        // nothing.
        String lastUsedVersion = PrefsHelper.getPrefString(context, "com.welvelia.android.applicationmanagerlast.used.version", null);

        if (version != null) {
            // write the new version
            PrefsHelper.setPrefString(context, "com.welvelia.android.applicationmanagerlast.used.version", version);

            // A changed version clears the popup count, so isPopupNeeded counts from 0 again.
            if (!version.equals(lastUsedVersion)) {
                // reset popup count
                PrefsHelper.removePrefs(context, "com.welvelia.android.applicationmanagernb.optional.popup");
            }
        }

        return lastUsedVersion;
    }

    /**
     * Save the last used version
     *
     * @param context the context.
     * @param version the version.
     */
    public static void saveLastUsedVersion(Context context, String version) {
        // Unlike swapLastUsedVersion, this leaves the popup count unchanged.
        if (version != null) {
            PrefsHelper.setPrefString(context, "com.welvelia.android.applicationmanagerlast.used.version", version);
        }
    }

    /* **************************************************************************************************
     * Has been launched
     * ***************************************************************************************************/

    public static boolean hasBeenLaunched(Context context) {
        return PrefsHelper.getPrefBool(context, "com.welvelia.android.applicationmanagerhas.been.launched", false);
    }

    /* **************************************************************************************************
     * Blocked state
     * ***************************************************************************************************/

    /**
     * Check if the application is blocked : upgrade is mandatory
     *
     * @param context the context.
     * @param defaultValue
     * @return
     */
    public static boolean isAppBlocked(Context context, boolean defaultValue) {
        // defaultValue is returned when the flag was never set.
        return PrefsHelper.getPrefBool(context, "com.welvelia.android.applicationmanageris.application.blocked", defaultValue);
    }

    /**
     * Set the application blocked : upgrade is mandatory
     *
     * @param context the context.
     * @param status the status.
     */
    public static void setAppBlocked(Context context, boolean status) {
        PrefsHelper.setPrefBool(context, "com.welvelia.android.applicationmanageris.application.blocked", status);
    }

    /* **************************************************************************************************
     * Optional Popup Count
     * ***************************************************************************************************/

    /**
     * Could the popup be displayed
     *
     * @param context the context
     * @param popupCountCheckStr check popup
     * @return true if popup count is less that check count
     */
    public static boolean isPopupNeeded(Context context, String popupCountCheckStr) {
        // A null or non-numeric check leaves the popup needed; e.g. check "3" gives true at count
        // 2 and false at count 3.
        boolean popupNeeded = true;

        if (popupCountCheckStr != null) {
            try {
                int check = Integer.parseInt(popupCountCheckStr);

                // retrieve previous count and compare
                int current = PrefsHelper.getPrefInt(context, "com.welvelia.android.applicationmanagernb.optional.popup", 0);

                popupNeeded = current < check;
            } catch (NumberFormatException e) {
                // nothing
            }
        }

        return popupNeeded;
    }

    /**
     * Increment the count of popup.
     *
     * @param context the context
     */
    public static void incrementPopupCount(Context context) {
        // retrieve previous count
        int previousCount = PrefsHelper.getPrefInt(context, "com.welvelia.android.applicationmanagernb.optional.popup", 0);

        // Stores the previous count plus one, starting from 0 when unset.
        PrefsHelper.setPrefInt(context, "com.welvelia.android.applicationmanagernb.optional.popup", ++previousCount);
    }

    /* **************************************************************************************************
     * Popup postions
     * ***************************************************************************************************/

    /**
     * Save the NPS popup position
     *
     * @param context the context.
     * @param x the x position
     * @param y the y position
     */
    public static void saveNpsPosition(Context context, int x, int y) {
        try {
            // A zero coordinate is not stored, so the previous value stays; loadNpsPosition
            // returns 0 for an axis never saved.
            if (x != 0) {
                PrefsHelper.setPrefInt(context, "com.welvelia.android.applicationmanager.nps.x", x);
            }
            if (y != 0) {
                PrefsHelper.setPrefInt(context, "com.welvelia.android.applicationmanager.nps.y", y);
            }
        } catch (Exception e) {
            // nothing
        }
    }

    public static int[] loadNpsPosition(Context context) {
        int x = PrefsHelper.getPrefInt(context, "com.welvelia.android.applicationmanager.nps.x", 0);
        int y = PrefsHelper.getPrefInt(context, "com.welvelia.android.applicationmanager.nps.y", 0);

        return new int[] { x, y };
    }

    /**
     *
     * @return the store preferences helper
     */
    public static StorePreferencesHelper getPreferences() {
        return preferences;
    }
}
