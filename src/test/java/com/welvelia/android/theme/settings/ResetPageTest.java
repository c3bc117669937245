/*
 * Both tests share openResetWithStoredData, which launches the app through AppDriver, writes one
 * plain preference and one secure preference, and opens the reset page through the about menu.
 * Each test then presses the reset button inside AppDriver.runUntilExit and expects three things:
 * a return value of 2, the plain preference reading back as null, and the secure login either
 * cleared or still "alice", depending on the keep-credentials switch.
 */
package com.welvelia.android.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.CompoundButton;

import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.homescope.AppDriver;

import com.welvelia.android.homescope.AppRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reset page of the about list: it clears the app's data, keeping the credentials when asked, and restarts. */
@RunWith(RobolectricTestRunner.class)
public class ResetPageTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * The data is written before navigating, so the reset has one value in each store to act on,
     * and both tests start from the same state.
     */
    private static AppDriver openResetWithStoredData() {
        final AppDriver app = AppDriver.launch();
        PrefsHelper.setPrefString(app.activity(), "redirect_url", "/domain/alerts");
        PrefsHelper.setSecurePrefs(app.activity(), "homecommande.login", "alice");
        app.menu("menu_help_home_about");
        app.tapString("theme_help_home_prefs_reinitialisation");
        return app;
    }

    @Test
    public void resetClearsTheDataAndRestartsTheApp() {
        final AppDriver app = openResetWithStoredData();
        Integer exit = AppDriver.runUntilExit(() -> app.find("theme_help_reset_button").performClick());

        assertEquals(Integer.valueOf(2), exit);
        assertNull(PrefsHelper.getPrefString(app.activity(), "redirect_url", null));
        assertNull(PrefsHelper.getSecurePrefs(app.activity(), "homecommande.login", null));
        // Reads Robolectric's AlarmManager shadow to check that an alarm is still pending after
        // the reset; this is the only sign of the restart that the test checks.
        AlarmManager alarms = (AlarmManager) app.activity().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void resetKeepsTheCredentialsWhenAsked() {
        final AppDriver app = openResetWithStoredData();
        ((CompoundButton) app.find("theme_reset_keep_credentials")).setChecked(true);
        Integer exit = AppDriver.runUntilExit(() -> app.find("theme_help_reset_button").performClick());

        assertEquals(Integer.valueOf(2), exit);
        assertNull(PrefsHelper.getPrefString(app.activity(), "redirect_url", null));
        // The plain preference is still cleared above, so the switch spares only the secure store.
        assertEquals("alice", PrefsHelper.getSecurePrefs(app.activity(), "homecommande.login", null));
    }
}
