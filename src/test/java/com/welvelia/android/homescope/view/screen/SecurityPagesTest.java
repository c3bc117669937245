package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/**
 * The security jobs from the start, signed in against the gateway stand-in: alarm mode and alerts on the tablet
 * security page, active sensors on a phone, security settings and alert recipients.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityPagesTest {

    // The app of a test is gone after it, but its home page's snapshot timer (HomescopeBasePresenter) is left running
    // and would fail against the next test's app, whose crash handler ends the JVM: such a leftover thread ends
    // quietly instead.
    @Rule
    public final AppRule appRule = new AppRule().quietLeftoverTimers();

    /**
     * Set by each test at launch. The private helpers below rely on it being set before they are
     * called.
     */
    private AppDriver driver;
    /**
     * The Robolectric application, used to resolve string resources and to read the app's own
     * settings managers.
     */
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    /**
     * The qualifiers give an 800dp-wide landscape screen, so the tablet security page and its
     * layout are used.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void anAlarmModeChosenOnTheTabletReachesTheGatewayAndAsksForThePlanning() {
        driver = appRule.launchSignedInWithSettings();
        driver.openLink("/tablet/security");
        assertEquals(Collections.singletonList("/tablet/security"), driver.pagePaths());

        driver.tap("detection_enabled");

        assertEquals("ON", appRule.standIns().gateway().alarmMode());
        assertTrue(driver.find("detection_enabled").isSelected());
        assertFalse(driver.find("detection_disabled").isSelected());
        // ON shows every detector of the home as active
        driver.awaitShown("the detectors active in ON", () -> driver.visibleTexts().containsAll(List.of("Hall", "Front door")));
        // the gateway asked to turn the planning on; yes sends it with the mode
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After ON, the gateway side asks about the planning, so the latest dialog must be open
        // and carry the planning text.
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.domain_security_planning_dialog_activate)));
        // The secondary button is the one that accepts here. The command recorded afterwards
        // carries both the mode and planning-on, and the app's settings copy reflects it.
        dialog.findViewById(R.id.theme_popup_dialog_button_secondary).performClick();
        driver.idle();
        assertTrue(appRule.standIns().gateway().commands.contains("alarm-mode:ON:planning-on"));
        assertTrue(app.getAlarmSettingsManager().getSettingsCopy().isPlanning());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void anAlertOpensInPlaceOnTheTabletStaysOpenAcrossItsVideoAndIsDeleted() {
        driver = appRule.launchSignedInWithSettings();
        driver.openLink("/tablet/security");
        driver.awaitShown("the alert list", () -> driver.visibleTexts().contains("Motion detected: Hall"));

        ((RecyclerView) driver.find("tablet_security_alert_list")).getChildAt(0).performClick();
        // The first alert row opens its details in place on the same page, with the alert text and
        // the phone number.
        driver.idle();
        String details = app.getString(R.string.domain_alert_title_details);
        assertTrue(driver.visibleTexts().containsAll(List.of(details, "Motion detected: Hall", "+33600000012")));

        // The alert's recording opens the video page, which replaces the security page in the page
        // paths. Going back must return to the security page with the same alert still open.
        driver.tap("recording_item_layout");
        assertEquals(Collections.singletonList("/video"), driver.pagePaths());
        driver.back();
        assertEquals(Collections.singletonList("/tablet/security"), driver.pagePaths());
        // Waited for rather than asserted, because the details are rebuilt after returning from
        // the video page.
        driver.awaitShown("the alert again", () -> driver.visibleTexts().contains(details));

        driver.tap("delete_btn");
        // The delete is confirmed through the same secondary button as above. Afterwards the
        // details and the deleted alert are gone, and the other alert remains listed.
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_popup_dialog_button_secondary).performClick();
        driver.idle();
        assertFalse(driver.visibleTexts().contains(details));
        assertFalse(driver.visibleTexts().contains("Motion detected: Hall"));
        assertTrue(driver.visibleTexts().contains("Door opened: Front door"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void anAlertLinkOnTheTabletOpensTheSecurityPageOnThatAlertAboveHome() {
        driver = appRule.launchSignedInWithSettings();
        // Home must first show the last alert, so the link below is opened on top of a loaded home
        // page.
        driver.awaitShown("the last alert on home", () -> driver.visibleTexts().contains("Motion detected: Hall"));

        driver.openLink("/alert/202");

        // the security page serves /alert/<id> on a tablet
        assertEquals(Collections.singletonList("/alert/202"), driver.pagePaths());
        // The security mode title proves the security page serves the link. The detail shown is
        // the linked alert, Front door, not Hall.
        assertTrue(driver.visibleTexts().contains(app.getString(R.string.domain_security_mode_title)));
        driver.awaitShown("the linked alert", () -> driver.visibleTexts().contains(app.getString(R.string.domain_alert_title_details)));
        assertTrue(driver.visibleTexts().contains("Door opened: Front door"));
        assertFalse(driver.visibleTexts().contains("Motion detected: Hall"));
        // Going back leaves the security page and shows the tablet home it was opened above.
        driver.back();
        assertEquals(Collections.singletonList("/tablet/home"), driver.pagePaths());
    }

    @Test
    public void activeSensorsOnAPhoneAreTheDetectorsTheCustomModeUses() throws Exception {
        JsonObject home = appRule.standIns().gateway().snapshotOfHome();
        // The gateway is put in CUSTOM mode and sensor 12 is taken out of it (customMode 0).
        // Sensor 12 is Front door, so only Hall should count as active.
        home.getAsJsonObject("gateway").addProperty("alarm_mode", "CUSTOM");
        for (JsonElement s : home.getAsJsonArray("sensors")) {
            if (s.getAsJsonObject().get("id").getAsInt() == 12) {
                s.getAsJsonObject().addProperty("customMode", 0);
            }
        }
        StandIns.start(write(home));
        driver = appRule.launchSignedInWithSettings();

        driver.openLink("/domain/security/active_sensors");

        assertEquals(Collections.singletonList("/domain/security/active_sensors"), driver.pagePaths());
        driver.awaitShown("the active sensors", () -> driver.visibleTexts().contains("Hall"));
        assertFalse(driver.visibleTexts().contains("Front door"));
    }

    @Test
    public void securitySettingsSendTheDetectorsUsageInOneBatch() {
        driver = appRule.launchSignedInWithSettings();
        driver.menu("menu_help_home_prefs");
        driver.tapItem("settings_security_header");
        assertEquals(Collections.singletonList("/settings/security"), driver.pagePaths());
        // Waits until both detector rows exist, so the clicks below reach every row.
        driver.awaitShown("the detectors", () -> ((ViewGroup) driver.find("sensors_layout")).getChildCount() == 2);

        // both detectors unticked within the batching delay, then the delay passes
        ViewGroup rows = (ViewGroup) driver.find("sensors_layout");
        // Both checkboxes are clicked without idling between them, so both changes fall inside one
        // batching delay. The idle afterwards lets the delay pass.
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).findViewById(R.id.sensor_activate).performClick();
        }
        driver.idle();

        assertEquals(1, Collections.frequency(appRule.standIns().gateway().commands, "detector-modes"));
        for (JsonElement s : appRule.standIns().gateway().snapshotOfHome().getAsJsonArray("sensors")) {
            int id = s.getAsJsonObject().get("id").getAsInt();
            if (id == 11 || id == 12) {
                assertEquals(0, s.getAsJsonObject().get("customMode").getAsInt());
            }
        }

        // the page, refreshed from the gateway's new list, keeps them unticked
        rows = (ViewGroup) driver.find("sensors_layout");
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertFalse(((CheckBox) rows.getChildAt(i).findViewById(R.id.sensor_activate)).isChecked());
        }
    }

    @Test
    public void aRefusedNumberShowsItsErrorAndTheAcceptedRecipientsReachTheGateway() {
        driver = appRule.launchSignedInWithSettings();
        driver.menu("menu_help_home_prefs");
        driver.tapItem("settings_alerts_header");
        assertEquals(Collections.singletonList("/settings/alert"), driver.pagePaths());
        assertEquals("+33600000012", ((TextView) driver.find("msisdn_1")).getText().toString());

        // An invalid number opens the incorrect-number error dialog, and the field goes back to
        // the previous valid number.
        enter("msisdn_1", "06-CALL-ME");
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(texts(error.getWindow().getDecorView()).contains(app.getString(R.string.error_settings_incorrect_msisdn)));
        assertEquals("+33600000012", ((TextView) driver.find("msisdn_1")).getText().toString());
        // The error dialog is dismissed so it does not stay over the page for the steps below.
        error.dismiss();

        enter("msisdn_1", "+33611223344");
        assertEquals("+33611223344",
                appRule.standIns().gateway().snapshotOfHome().getAsJsonObject("gateway").get("alert_msisdn").getAsString());
        assertEquals("+33611223344", app.getAlarmSettingsManager().getSettingsCopy().getMsisdn1());

        // the first number's type, then the second e-mail: the recipients as a whole
        driver.tap("msisdn_type_1_outcall");
        driver.awaitShown("the type sent", () -> "OUTCALL".equals(gatewayValue("alert_msisdn_type")));
        enter("email_2", "bob@example.org");
        driver.awaitShown("the e-mail sent", () -> "bob@example.org".equals(gatewayValue("alert_email2")));
        // After the type and the second e-mail are each sent, the number and its type are still on
        // the gateway. Each send keeps the other recipient fields.
        assertEquals("+33611223344", gatewayValue("alert_msisdn"));
        assertEquals("OUTCALL", gatewayValue("alert_msisdn_type"));
    }

    private String gatewayValue(String key) {
        JsonElement value = appRule.standIns().gateway().snapshotOfHome().getAsJsonObject("gateway").get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // ------------------------------------------------------------------

    /** Types into a field and ends with the keyboard's Done, as a person does. */
    private void enter(String idName, String text) {
        // Done is sent after typing because the pages act on the editor action, not on each
        // keystroke.
        driver.type(idName, text);
        ((TextView) driver.find(idName)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.idle();
    }

    /**
     * Collects the texts of a view and all its descendants depth first, with no visibility check.
     * Buttons and edit fields count as TextViews, so their labels and contents are included.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Writes the edited home as UTF-8 JSON to a temp file, removed when the JVM exits, for
     * StandIns.start to load.
     */
    private static File write(JsonObject home) throws Exception {
        File file = File.createTempFile("home", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
