package com.welvelia.android.theme.dialog.module.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.manager.storage.ManagerPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.function.BooleanSupplier;

import pt.meo.android.smarthome.R;

/**
 * The startup dialogs of the init-app and network checks, shown by the setup wizard of the start page
 * (ThemeDialogDelegate -> StartFlow -> WizardController), and the answers their buttons post back to the modules.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * Delegates to AppDriver.awaitShown, using "the next step" as the label of what is awaited.
     */
    private static void waitFor(AppDriver app, BooleanSupplier done) {
        app.awaitShown("the next step", done);
    }

    /** Launches and waits until the wizard shows a startup message. */
    private static AppDriver launchUntilMessage() throws InterruptedException {
        final AppDriver app = AppDriver.launch();
        // The wizard shows startup messages in theme_wizard_error_layout, so its visibility means
        // the init-app or network check has produced a message.
        waitFor(app, () -> app.find("theme_wizard_error_layout").isShown());
        return app;
    }

    private static String text(AppDriver app, String id) {
        // Returns null for a hidden view, so assertNull on a button's text means that button is
        // not shown at all.
        return app.find(id).isShown() ? ((TextView) app.find(id)).getText().toString() : null;
    }

    @Test
    public void aMandatoryUpdateBlocksTheAppAndInstallOpensTheUpdate() throws Exception {
        // MUST_UPGRADE is the answer that gives install and quit buttons; the message and download
        // URL set next are shown and opened as they are.
        appRule.standIns().appManager().initAppAction = "MUST_UPGRADE";
        appRule.standIns().appManager().initAppMessage = "Version 9 is required";
        appRule.standIns().appManager().downloadUrl = "market://details?id=pt.meo.android.smarthome";
        AppDriver app = launchUntilMessage();
        assertEquals("Version 9 is required", text(app, "theme_wizard_error_text"));
        assertEquals(app.activity().getString(R.string.application_manager_btn_install), text(app, "theme_button_bar_positive"));
        assertEquals(app.activity().getString(R.string.application_manager_btn_quit), text(app, "theme_button_bar_negative"));

        app.tap("theme_button_bar_positive");
        // Tapping install finishes the activity. Only after that is the started ACTION_VIEW intent
        // read back from the shadow.
        waitFor(app, () -> app.activity().isFinishing());
        Intent update = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=pt.meo.android.smarthome", update.getDataString());
        // The mandatory update also leaves the app marked as blocked in ManagerPreferences.
        assertTrue(ManagerPreferences.isAppBlocked(app.activity(), false));
    }

    @Test
    public void aFarOffServerClockShowsTheBadTimeMessageAndContinueGoesOn() throws Exception {
        // A 7200-second (two-hour) offset between the server clock and the device clock is what
        // triggers the bad-time message here.
        appRule.standIns().appManager().clockOffsetSeconds = 7200;
        final AppDriver app = launchUntilMessage();
        // the message names the device's date and the app; its text up to the date is fixed
        String prefix = app.activity().getResources().getString(R.string.application_manager_event_bad_time).split("%")[0];
        assertTrue(text(app, "theme_wizard_error_text"), text(app, "theme_wizard_error_text").startsWith(prefix));
        assertEquals(app.activity().getString(R.string.application_manager_btn_continue), text(app, "theme_button_bar_positive"));
        assertEquals(app.activity().getString(R.string.application_manager_btn_quit), text(app, "theme_button_bar_negative"));

        app.tap("theme_button_bar_positive");
        // The tutorial page may not exist yet; find then throws IllegalArgumentException, which
        // counts as "not yet" so polling goes on.
        waitFor(app, () -> {
            try {
                return app.find("theme_tutorial_viewpager").isShown();
            } catch (IllegalArgumentException notYet) {
                return false;
            }
        });
        assertFalse(app.activity().isFinishing());
    }

    @Test
    public void anOptionalUpdateCanBePutOffAndTheStartGoesOn() throws Exception {
        // SHOULD_UPGRADE is the optional update, whose negative button is cancel rather than quit.
        appRule.standIns().appManager().initAppAction = "SHOULD_UPGRADE";
        final AppDriver app = launchUntilMessage();
        assertEquals(app.activity().getString(R.string.theme_btn_cancel), text(app, "theme_button_bar_negative"));

        app.tap("theme_button_bar_negative");
        app.pastStart();
        // Reaching /web_sdb as the first page shows the start went on after the update was put
        // off.
        assertEquals("/web_sdb", app.pagePaths().get(0));
        assertFalse(ManagerPreferences.isAppBlocked(app.activity(), true));
        // the server's count of offers ("1") is reached: the next start does not ask again
        assertFalse(ManagerPreferences.isPopupNeeded(app.activity(), "1"));
    }

    @Test
    public void withoutANetworkTheStartOffersOnlyToQuit() throws Exception {
        // a device (not the emulator) with neither wifi nor mobile data
        ShadowBuild.setManufacturer("Acme");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing every network and the active network info leaves the device with no
        // connectivity, so the network check fails.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        final AppDriver app = launchUntilMessage();
        assertEquals(app.activity().getString(R.string.application_manager_event_no_network), text(app, "theme_wizard_error_text"));
        // With no network only the quit button is shown; the positive button is hidden.
        assertNull(text(app, "theme_button_bar_positive"));

        app.tap("theme_button_bar_negative");
        waitFor(app, () -> app.activity().isFinishing());
        // Zero init-app hits shows that the failed network check stops the start before any
        // request reaches the app manager.
        assertEquals(0, appRule.standIns().appManager().initAppHits.get());
    }

    @Test
    public void anErrorReplyOfTheAppManagerDoesNotStopTheStart() {
        // A 500 reply from the app manager is ignored: the start still reaches /web_sdb and
        // nothing is blocked.
        appRule.standIns().appManager().errorCode = 500;
        AppDriver app = AppDriver.launch();
        app.pastStart();
        assertEquals("/web_sdb", app.pagePaths().get(0));
        assertFalse(ManagerPreferences.isAppBlocked(app.activity(), false));
    }
}
