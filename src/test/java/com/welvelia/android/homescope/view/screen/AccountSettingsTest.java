package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/** Account settings (/settings/application), reached signed in through the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    private StandIns standIns;
    private AppDriver app;

    @Before
    public void startStandIns() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void stopStandIns() {
        if (app != null) {
            app.close();
        }
        StandIns.stop();
    }

    private static SettingsStore store() {
        return ((HomescopeApplication) RuntimeEnvironment.getApplication()).getSyncManager();
    }

    private void openAccountSettings() {
        app = AppDriver.launch();
        app.signIn();
        app.menu("menu_help_home_prefs");
        app.tapItem("settings_application_header");
        assertEquals(Collections.singletonList("/settings/application"), app.pagePaths());
    }

    private List<String> autoConnectCommands() {
        List<String> out = new ArrayList<>();
        for (String c : new ArrayList<>(standIns.gateway().commands)) {
            if (c.startsWith("changemodeconnect")) {
                out.add(c);
            }
        }
        return out;
    }

    @Test
    public void anAutoConnectChangeReachesTheServiceOnce() {
        openAccountSettings();
        assertTrue(standIns.gateway().autoConnect());
        assertTrue(((CheckBox) app.find("account_auto_connect")).isChecked());

        // leaving the page before the debounce delay sends the change at once, and not again when the delay ends
        app.find("account_auto_connect").performClick();
        app.back();
        app.awaitUntil(() -> !standIns.gateway().autoConnect());
        app.idle();
        final long settled = System.currentTimeMillis() + 1000;
        app.awaitUntil(() -> autoConnectCommands().size() > 1 || System.currentTimeMillis() > settled);

        assertFalse(store().isAutoConnect());
        assertFalse(standIns.gateway().autoConnect());
        assertEquals(Collections.singletonList("changemodeconnect:0"), autoConnectCommands());
    }

    @Test
    public void aChangedLoginIsStoredAndAsksForANewSignIn() {
        openAccountSettings();
        EditText login = (EditText) app.find("account_login");
        assertEquals("demo@example.org", login.getText().toString());

        login.setText("other@example.org");
        login.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();

        assertEquals("other@example.org", store().getLogin());
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.settings_application_account_change_authent)));
    }

    @Test
    public void theTsStreamIsTurnedOnOnlyOnConfirmationAndVibrateIsKept() {
        openAccountSettings();
        app.tap("settings_application_other_settings_ts_cb");
        app.tapDialogButton(app.activity().getString(R.string.theme_btn_cancel));
        assertFalse(((CheckBox) app.find("settings_application_other_settings_ts_cb")).isChecked());
        assertFalse(store().isTsStreamActivated());

        app.tap("settings_application_other_settings_ts_cb");
        app.tapDialogButton(app.activity().getString(R.string.settings_application_other_settings_ts_popup_action));
        assertTrue(store().isTsStreamActivated());

        boolean vibrate = store().isVibrateWhenNewAlert();
        app.tap("other_settings_vibrate");
        assertEquals(!vibrate, store().isVibrateWhenNewAlert());
    }
}
