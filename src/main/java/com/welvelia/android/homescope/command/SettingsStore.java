/*
 * Reads and writes the home account's settings in preferences under fixed keys. Credentials, the
 * XMPP login and the pt name and email go through PrefsHelper's secure store, where passing null
 * to a setter removes the key. The flags go through plain boolean preferences. Sync is delegated
 * to AlertingPreferences. The last snapshot update is kept as a formatted local date string, and
 * getSnapshotThrottleDelay reads it back to work out how much of a 30-second wait remains.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;

import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.HomescopeConstants;
import com.welvelia.android.manager.alerting.AlertingPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsStore {

    private static final Logger log = LoggerFactory.getLogger(SettingsStore.class);

    private static final String LAST_SNAPSHOT_UPDATE_PREF = "homecommande.last_snapshot_update";

    protected final HomescopeApplication app;

    /**
     * One formatter serves both saving and parsing, so stored values round-trip at one-second
     * precision in the default locale.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * The application must be a HomescopeApplication, or this cast throws ClassCastException.
     */
    public SettingsStore(Application application) {
        this.app = (HomescopeApplication) application;
    }

    /**
     * Passes HomescopeConstants.PRIMARY_KEY as the third argument and returns the result as is,
     * without the empty-string fallback that getPassword and getXmppLogin apply.
     */
    public String getLogin() {
        return PrefsHelper.getSecurePrefs(app, "homecommande.login",
                HomescopeConstants.PRIMARY_KEY);
    }

    public void setLogin(String login) {
        if (login != null) {
            PrefsHelper.setSecurePrefs(app, "homecommande.login", login);
        } else {
            PrefsHelper.removeSecurePrefs(app, "homecommande.login");
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        PrefsHelper.setSecurePrefs(app, "homecommande.auto_connect", Boolean.toString(autoConnect));
    }

    /**
     * Stored as the text "true" or "false". When the key is missing, the default "true" applies.
     * Boolean.parseBoolean treats any text other than a case-insensitive "true" as false.
     */
    public boolean isAutoConnect() {
        return Boolean.parseBoolean(PrefsHelper.getSecurePrefs(app, "homecommande.auto_connect",
                Boolean.TRUE.toString()));
    }

    public String getPassword() {
        String password = PrefsHelper.getSecurePrefs(app, "homecommande.password",
                HomescopeConstants.SECONDARY_KEY);
        // Never returns null: a missing password comes back as "".
        return password == null ? "" : password;
    }

    public void setPassword(String password) {
        if (password != null) {
            PrefsHelper.setSecurePrefs(app, "homecommande.password", password);
        } else {
            PrefsHelper.removeSecurePrefs(app, "homecommande.password");
        }
    }

    public boolean isLogged() {
        return PrefsHelper.getPrefBool(app, "homecommande.logged", false);
    }

    public void setLogged(boolean logged) {
        PrefsHelper.setPrefBool(app, "homecommande.logged", logged);
    }

    public String getXmppLogin() {
        final String xmppLogin = PrefsHelper.getSecurePrefs(app, "homecommande.xmpp.login", null);
        return xmppLogin == null ? "" : xmppLogin;
    }

    public void setXmppLogin(String xmppLogin) {
        if (xmppLogin != null) {
            PrefsHelper.setSecurePrefs(app, "homecommande.xmpp.login", xmppLogin);
        } else {
            PrefsHelper.removeSecurePrefs(app, "homecommande.xmpp.login");
        }
    }

    public boolean isVibrateWhenNewAlert() {
        return PrefsHelper.getPrefBool(app, "homecommande.vibrate_when_new_alert", false);
    }

    public void setVibrateWhenNewAlert(boolean vibrate) {
        PrefsHelper.setPrefBool(app, "homecommande.vibrate_when_new_alert", vibrate);
    }

    public void setPtName(String name) {
        if (name != null) {
            PrefsHelper.setSecurePrefs(app, "pt.name", name);
        } else {
            PrefsHelper.removeSecurePrefs(app, "pt.name");
        }
    }

    public void setPtEmail(String email) {
        if (email != null) {
            PrefsHelper.setSecurePrefs(app, "pt.email", email);
        } else {
            PrefsHelper.removeSecurePrefs(app, "pt.email");
        }
    }

    public boolean isTsStreamActivated() {
        return PrefsHelper.getPrefBool(app, "homebysfr.ts_stream.activated", false);
    }

    public void setTsStreamActivated(boolean activated) {
        PrefsHelper.setPrefBool(app, "homebysfr.ts_stream.activated", activated);
    }

    /**
     * Has no key of its own here, because the value lives in AlertingPreferences.
     */
    public boolean isSyncEnabled() {
        return AlertingPreferences.isAlertingEnabled(app);
    }

    public void setSyncEnabled(boolean enabled) {
        AlertingPreferences.setAlertingEnabled(app, enabled);
    }

    public void saveLastSnapshotUpdate() {
        // The current time is truncated to whole seconds by the pattern, so the delay computed
        // later can be up to a second longer than the real elapsed time.
        String currentDate = dateFormat.format(new Date());
        PrefsHelper.setPrefString(app, LAST_SNAPSHOT_UPDATE_PREF, currentDate);
    }

    // Remaining time in ms of the 30 s delay since the last snapshot update, 0 when none is left
    public long getSnapshotThrottleDelay() {
        try {
            final String lastUpdate = PrefsHelper.getPrefString(app, LAST_SNAPSHOT_UPDATE_PREF,
                    null);
            if (lastUpdate != null) {
                Date date = dateFormat.parse(lastUpdate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Example: a value saved at 10:00:00 and read at 10:00:12.5 gives a diff of 12500
                // and a return value of 17500. At a diff of 30000 or more the method returns 0. A
                // stored time later than now gives a negative diff, and the return value is then
                // above 30000.
                long diff = System.currentTimeMillis() - calendar.getTimeInMillis();
                if (diff < 30000L) {
                    return 30000L - diff;
                }
            }
            return 0;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Returns null when the key is missing, unlike getXmppLogin, which returns "".
     */
    public String getPtEmail() {
        return PrefsHelper.getSecurePrefs(app, "pt.email", null);
    }

}
