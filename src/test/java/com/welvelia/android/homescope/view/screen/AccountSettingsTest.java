/*
 * Drives the signed-in app through the account settings page with AppDriver and checks each change
 * both in the app's SettingsStore and, where the change goes to the server, in the commands the
 * test gateway records. openAccountSettings must run first in every test, since it signs in and
 * leaves app on that page. The auto-connect test covers the delayed save, the login test the
 * sign-in prompt, and the last test the confirmation dialog of the TS stream option.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;

/** Account settings (/settings/application), reached signed in through the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver app;

    /**
     * Reads the store from the running application, so assertions see what the page saved.
     */
    private static SettingsStore store() {
        return ((HomescopeApplication) RuntimeEnvironment.getApplication()).getSettingsStore();
    }

    private void openAccountSettings() {
        app = appRule.launchAndSignIn();
        app.menu("menu_help_home_prefs");
        app.tapItem("settings_application_header");
        assertEquals(Collections.singletonList("/settings/application"), app.pagePaths());
    }

    /**
     * Copies the recorded commands before filtering, so commands the app adds meanwhile cannot
     * disturb the loop, and keeps only the changemodeconnect ones.
     */
    private List<String> autoConnectCommands() {
        List<String> out = new ArrayList<>();
        for (String c : new ArrayList<>(appRule.standIns().gateway().commands)) {
            if (c.startsWith("changemodeconnect")) {
                out.add(c);
            }
        }
        return out;
    }

    @Test
    public void anAutoConnectChangeReachesTheServiceOnce() {
        openAccountSettings();
        // Auto-connect starts on, so the click below turns it off.
        assertTrue(appRule.standIns().gateway().autoConnect());
        assertTrue(((CheckBox) app.find("account_auto_connect")).isChecked());

        // leaving the page before the debounce delay sends the change at once, and not again when the delay ends
        app.find("account_auto_connect").performClick();
        app.back();
        // Waits for the gateway to see the change, then for at most one more second in case a
        // second command follows.
        app.awaitUntil(() -> !appRule.standIns().gateway().autoConnect());
        app.idle();
        final long settled = System.currentTimeMillis() + 1000;
        app.awaitUntil(() -> autoConnectCommands().size() > 1 || System.currentTimeMillis() > settled);

        assertFalse(store().isAutoConnect());
        assertFalse(appRule.standIns().gateway().autoConnect());
        // Exactly one command, carrying 0.
        assertEquals(Collections.singletonList("changemodeconnect:0"), autoConnectCommands());
    }

    @Test
    public void aChangedLoginIsStoredAndAsksForANewSignIn() {
        openAccountSettings();
        EditText login = (EditText) app.find("account_login");
        assertEquals("demo@example.org", login.getText().toString());

        login.setText("other@example.org");
        // The done action is what commits the new login.
        login.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();

        assertEquals("other@example.org", store().getLogin());
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.settings_application_account_change_authent)));
    }

    @Test
    public void theTsStreamIsTurnedOnOnlyOnConfirmationAndVibrateIsKept() {
        openAccountSettings();
        app.tap("settings_application_other_settings_ts_cb");
        // Cancelling leaves the box unchecked and the setting off.
        app.tapDialogButton(app.activity().getString(R.string.theme_btn_cancel));
        assertFalse(((CheckBox) app.find("settings_application_other_settings_ts_cb")).isChecked());
        assertFalse(store().isTsStreamActivated());

        app.tap("settings_application_other_settings_ts_cb");
        app.tapDialogButton(app.activity().getString(R.string.settings_application_other_settings_ts_popup_action));
        assertTrue(store().isTsStreamActivated());

        // The check compares with the value read first, so it holds whatever the vibrate default
        // is.
        boolean vibrate = store().isVibrateWhenNewAlert();
        app.tap("other_settings_vibrate");
        assertEquals(!vibrate, store().isVibrateWhenNewAlert());
    }
}
