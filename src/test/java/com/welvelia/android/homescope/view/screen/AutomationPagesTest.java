/*
 * Drives the whole app under Robolectric, signed in against StandIns, through the automation
 * screens, and checks both the widgets and the gateway's recorded state. Every test first calls
 * signedIn or openTabletAutomation, which set the driver field, and only then touches a view. The
 * helpers row, automation, scenario and ambiance look things up by display name or id. Gateway
 * state is read back as JSON through a fresh snapshotOfHome on every lookup, and the gateway's
 * commands list records each call it received, so each assertion sees what the gateway holds after
 * the action. Most tests pin a landscape sw800dp configuration so the tablet pages and layouts are
 * the ones inflated.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.view.widget.AutomationSensorItemView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/**
 * The automation jobs from the start, signed in against the gateway stand-in: scenarios, plugs and shutters on the
 * tablet automation page, the colour of a Hue bulb, and the ambiances of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomationPagesTest {

    public final AppRule appRule = new AppRule();

    /** The app rule inside; once it has closed the app and stopped the stand-ins, the notifier is cleared. */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(new ExternalResource() {
        // RuleChain unwinds from the inside out, so this after() runs last, once appRule has
        // already finished its own teardown.
        @Override
        protected void after() {
            // the pages of this test's app stay registered on the process-wide notifier; the next test is a new app
            com.welvelia.android.homescope.notify.Notifier.getInstance().unregisterAll();
        }
    }).around(appRule);

    /**
     * Taken from appRule before each test; the unreachable-plug test replaces it with StandIns
     * started from an edited home, and every lookup reads whichever one is current.
     */
    private StandIns standIns;
    /**
     * Null until signedIn runs, so every helper that uses it depends on that call coming first.
     */
    private AppDriver driver;
    /**
     * Robolectric's application object, used here for strings, resources, the package name and the
     * alarm settings manager.
     */
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws Exception {
        // Runs after the rules have started, so appRule's StandIns already exist when this reads
        // them.
        standIns = appRule.standIns();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aScenarioPlaysFromTheTabletAutomationPage() {
        openTabletAutomation();

        ViewGroup scenarios = (ViewGroup) driver.find("tablet_automation_scenario");
        scenarios.getChildAt(0).findViewById(R.id.sensor_control_on_off_action).performClick();
        // The click sends its command asynchronously, so the test waits on the commands list
        // before it reads the scenario back.
        driver.awaitUntil(() -> standIns.gateway().commands.contains("scenario-play"));

        // The first row is scenario 401, and only that one may carry lastPlayed; 402 must stay
        // unplayed.
        assertTrue(scenario(401).has("lastPlayed"));
        assertFalse(scenario(402).has("lastPlayed"));
        // once played, it can be played again
        driver.awaitUntil(() -> !scenarios.getChildAt(0).findViewById(R.id.sensor_control_on_off_action).isSelected());
        scenarios.getChildAt(0).findViewById(R.id.sensor_control_on_off_action).performClick();
        driver.awaitUntil(() -> Collections.frequency(standIns.gateway().commands, "scenario-play") == 2);
        assertEquals(2, Collections.frequency(standIns.gateway().commands, "scenario-play"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aPlugTurnedOnShowsItsNewState() {
        openTabletAutomation();

        // row matches by name prefix, so "Lamp" finds the sensor whose full name is "Lamp (W)".
        row("Lamp").findViewById(R.id.sensor_control_on_off_action).performClick();
        String off = app.getString(R.string.domain_automation_dimmer_off);
        // The row's description shows the domain_automation_dimmer_off string once the lamp has
        // been turned on, and the wait is for that text.
        driver.awaitShown("the lamp on", () -> off.equals(text(row("Lamp"), R.id.sensor_control_on_off_desc)));

        // Sensor 13 is the Lamp; on_off of 1 in its automation block shows that the gateway
        // applied the command.
        assertEquals(1, automation(13).get("on_off").getAsInt());
        assertTrue(row("Lamp").findViewById(R.id.sensor_control_on_off_action).isSelected());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aPlugTheGatewayCannotReachShowsTheErrorAndCanBeTriedAgain() throws Exception {
        // Copies the gateway's home, marks sensor 13 UNREACHABLE, writes it to a temp file and
        // starts StandIns from that file before the app opens, so the app signs in against the
        // edited home.
        JsonObject home = standIns.gateway().snapshotOfHome();
        for (JsonElement s : home.getAsJsonArray("sensors")) {
            if (s.getAsJsonObject().get("id").getAsInt() == 13) {
                s.getAsJsonObject().addProperty("status", "UNREACHABLE");
            }
        }
        File file = File.createTempFile("home", ".json");
        // deleteOnExit removes the temp file only when the JVM ends, not when this test finishes.
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        standIns = StandIns.start(file);
        openTabletAutomation();

        row("Lamp").findViewById(R.id.sensor_control_on_off_action).performClick();
        driver.awaitShown("the error", () -> driver.dialogTexts().contains(app.getString(R.string.error_unreachable_plug)));
        // The gateway refused the command, so on_off stays 0 even though the error dialog is
        // showing.
        assertEquals(0, automation(13).get("on_off").getAsInt());

        ShadowDialog.getLatestDialog().dismiss();
        // Counts the refusals already recorded, so the retry check holds however many commands the
        // first click produced.
        int refused = Collections.frequency(standIns.gateway().commands, "plug:UNREACHABLE_PLUG");
        row("Lamp").findViewById(R.id.sensor_control_on_off_action).performClick();
        driver.awaitUntil(() -> Collections.frequency(standIns.gateway().commands, "plug:UNREACHABLE_PLUG") > refused);
        assertTrue(Collections.frequency(standIns.gateway().commands, "plug:UNREACHABLE_PLUG") > refused);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void eachShutterCommandIsSentAndShown() {
        openTabletAutomation();
        // Background colour of the stop button before any command; the loop compares every button
        // against it to tell selected from idle.
        int idle = AppDriver.backgroundColour(row("Shutter").findViewById(R.id.sensor_control_shutter_stop));

        // up, stop and down each reach the shutter; the way it moves shows selected, in its own colour, and a stop
        // leaves none selected
        String[][] commands = {{"up", "100", "up"}, {"stop", "100", ""}, {"down", "0", "down"}};
        for (String[] command : commands) {
            driver.tap("sensor_control_shutter_" + command[0]);
            // Waits for the gateway's command and for the row's selection together, since the two
            // may not arrive in the same step.
            driver.awaitUntil(() -> standIns.gateway().commands.contains("plug:" + command[0]) && shows(command[2]));

            assertTrue(standIns.gateway().commands.contains("plug:" + command[0]));
            assertEquals(Integer.parseInt(command[1]), automation(14).get("level").getAsInt());
            assertTrue(command[0], shows(command[2]));
            // The button that moves the shutter must differ from the idle colour, and every other
            // button must match it.
            for (String button : new String[] {"up", "stop", "down"}) {
                assertEquals(command[0] + " " + button, button.equals(command[2]),
                        idle != AppDriver.backgroundColour(row("Shutter").findViewById(shutterButton(button))));
            }
        }
    }

    /** Whether the shutter's row shows only the button of that way selected (none for ""). */
    private boolean shows(String selected) {
        // True only when each of the three buttons has the expected selected state; with "" all
        // three must be unselected.
        for (String button : new String[] {"up", "stop", "down"}) {
            if (row("Shutter").findViewById(shutterButton(button)).isSelected() != button.equals(selected)) {
                return false;
            }
        }
        return true;
    }

    private int shutterButton(String way) {
        // Resolves the id by name at run time, so "up" gives sensor_control_shutter_up;
        // getIdentifier returns 0 when no such id exists.
        return app.getResources().getIdentifier("sensor_control_shutter_" + way, "id", app.getPackageName());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aColourPickedForAHueBulbReachesTheBulb() {
        openTabletAutomation();
        // Tapping the Bulb row opens the colour picker as the only page on the stack.
        row("Bulb").performClick();
        driver.idle();
        assertEquals(Collections.singletonList("/domain/automation/ambiance/picker"), driver.pagePaths());

        View square = driver.find("colorpicker_square");
        // Touches about two thirds across and one pixel above the bottom of the square, inside its
        // bounds; the test only requires that the colour sent differs from #FFAA33.
        driver.touch(square, square.getWidth() * 0.66f, square.getHeight() - 1f);
        driver.awaitUntil(() -> standIns.gateway().commands.contains("bulb-colour"));

        assertTrue(standIns.gateway().commands.contains("bulb-colour"));
        assertFalse("#FFAA33".equals(automation(15).get("color").getAsString()));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theHomesAutomationCardPlaysAScenarioAndTurnsAPlugOn() {
        signedIn();
        assertEquals(Collections.singletonList("/tablet/home"), driver.pagePaths());
        driver.awaitShown("the automation card", () -> driver.visibleTexts().containsAll(java.util.List.of("Leaving home", "Lamp (W)")));

        // Climbs from the label's TextView until it reaches the enclosing ScenarioSliderItemView.
        View slider = AppDriver.findText(driver.activity().getWindow().getDecorView(), "Leaving home");
        while (!(slider instanceof com.welvelia.android.homescope.view.widget.ScenarioSliderItemView)) {
            slider = (View) slider.getParent();
        }
        // the slider's own play button (the spinner's rows also carry a view of that id)
        for (int i = 0; i < ((ViewGroup) slider).getChildCount(); i++) {
            if (((ViewGroup) slider).getChildAt(i).getId() == R.id.scenario_action_play) {
                ((ViewGroup) slider).getChildAt(i).performClick();
            }
        }
        driver.awaitUntil(() -> standIns.gateway().commands.contains("scenario-play"));
        assertTrue(scenario(401).has("lastPlayed"));

        // Climbs from the label until an ancestor holds an on/off button, which gives the lamp's
        // nearest enclosing row.
        View lamp = (View) AppDriver.findText(driver.activity().getWindow().getDecorView(), "Lamp (W)").getParent();
        while (lamp.findViewById(R.id.sensor_control_on_off_action) == null) {
            lamp = (View) lamp.getParent();
        }
        lamp.findViewById(R.id.sensor_control_on_off_action).performClick();
        String off = app.getString(R.string.domain_automation_dimmer_off);
        driver.awaitShown("the lamp on", () -> driver.visibleTexts().contains(off));
        assertEquals(1, automation(13).get("on_off").getAsInt());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aBrightnessSlidOrASavedAmbianceChosenForAHueBulbReachesTheBulb() {
        openTabletAutomation();

        View brightness = row("Bulb").findViewById(R.id.sensor_control_hue_brightness);
        float y = brightness.getHeight() / 2f;
        // Drags along the vertical middle of the brightness bar from its centre to its right edge;
        // the brightness should end above 200 while the colour stays #FFAA33.
        driver.touch(brightness, brightness.getWidth() / 2f, y, brightness.getWidth() - 1f, y);
        driver.awaitUntil(() -> standIns.gateway().commands.contains("bulb-colour"));

        assertTrue(automation(15).get("brightness").getAsInt() > 200);
        assertEquals("#FFAA33", automation(15).get("color").getAsString());

        // a saved ambiance chosen in the bulb's list: its colour and brightness
        android.widget.Spinner ambiances = row("Bulb").findViewById(R.id.sensor_control_hue_ambiance_spinner);
        // Selects every entry whose label is "Cold", so with duplicates the last one wins;
        // setSelection is what sends the ambiance to the bulb.
        for (int i = 0; i < ambiances.getCount(); i++) {
            if ("Cold".equals(String.valueOf(((com.welvelia.android.homescope.model.Ambiance) ambiances.getItemAtPosition(i)).getLabel()))) {
                ambiances.setSelection(i);
            }
        }
        driver.awaitShown("the ambiance sent", () -> "#3366FF".equals(automation(15).get("color").getAsString()));
        assertEquals(60, automation(15).get("brightness").getAsInt());
    }

    @Test
    public void anAmbianceIsAddedRenamedAndDeleted() {
        signedIn();
        driver.openLink("/settings/ambiance");
        driver.awaitShown("the ambiances", () -> driver.visibleTexts().containsAll(java.util.List.of("Warm", "Cold")));

        // add
        driver.tap("ambiance_btn_add");
        // The add button opens the picker as the only page.
        assertEquals(Collections.singletonList("/settings/ambiance/picker"), driver.pagePaths());
        driver.type("save_ambiance_name", "Reading");
        driver.tap("save_ambiance_button");
        driver.awaitShown("the new ambiance", () -> driver.visibleTexts().contains("Reading"));
        assertEquals(Collections.singletonList("/settings/ambiance"), driver.pagePaths());
        // In this home, Warm is ambiance 301 and Cold is 302, and the new "Reading" is stored as
        // 303.
        assertEquals("Reading", ambiance(303).get("name").getAsString());

        // rename
        touchRow("Warm");
        assertEquals(Collections.singletonList("/settings/ambiance/picker"), driver.pagePaths());
        // The picker opens prefilled with the current name, and the test waits for it before
        // typing the new one.
        driver.awaitShown("the ambiance's name", () -> "Warm".equals(text(driver.find("save_ambiance_name"))));
        driver.type("save_ambiance_name", "Sunset");
        driver.tap("save_ambiance_button");
        driver.awaitShown("the renamed ambiance", () -> driver.visibleTexts().contains("Sunset"));
        assertEquals("Sunset", ambiance(301).get("name").getAsString());

        // delete
        View delete = ((View) AppDriver.findText(driver.find("ambiance_list"), "Cold").getParent()).findViewById(R.id.ambiance_btn_delete);
        driver.touch(delete, delete.getWidth() / 2f, delete.getHeight() / 2f);
        driver.idle();
        // The delete asks for confirmation in a dialog; its primary button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_popup_dialog_button_primary).performClick();
        driver.awaitShown("the list without it", () -> !driver.visibleTexts().contains("Cold"));
        // byId returns null once the gateway no longer holds 302.
        assertEquals(null, ambiance(302));
        assertTrue(driver.visibleTexts().containsAll(java.util.List.of("Sunset", "Reading")));
    }

    // ------------------------------------------------------------------

    private void signedIn() {
        // launchPastStartAndSignIn returns the driver; waiting for a Hue hub name in the settings
        // copy ensures the gateway's settings have loaded before any page opens.
        driver = appRule.launchPastStartAndSignIn();
        driver.awaitShown("the gateway's settings", () -> app.getAlarmSettingsManager().getSettingsCopy().getHueHubName() != null);
    }

    private void openTabletAutomation() {
        signedIn();
        // Opens the page directly by its link path rather than by navigating to it.
        driver.openLink("/tablet/automation");
        assertEquals(Collections.singletonList("/tablet/automation"), driver.pagePaths());
        // Waits for exactly three device rows (the Lamp, Shutter and Bulb the tests look for) and
        // two scenarios.
        driver.awaitShown("the devices and scenarios", () -> ((ViewGroup) driver.find("tablet_automation_sensors")).getChildCount() == 3
                && ((ViewGroup) driver.find("tablet_automation_scenario")).getChildCount() == 2);
    }

    /** Touches the row of the ambiance list that shows {@code label}, as a finger does. */
    private void touchRow(String label) {
        android.widget.ListView list = (android.widget.ListView) driver.find("ambiance_list");
        View row = (View) AppDriver.findText(list, label).getParent();
        // The touch uses list coordinates: a third of the way across the row and halfway down it,
        // offset by the row's position within the list.
        driver.touch(list, row.getLeft() + row.getWidth() / 3f, row.getTop() + row.getHeight() / 2f);
        driver.idle();
    }

    /** The device row whose name starts with {@code name}. */
    private AutomationSensorItemView row(String name) {
        // Casts every child to AutomationSensorItemView; the first name that matches the prefix
        // wins, and no match throws AssertionError.
        ViewGroup rows = (ViewGroup) driver.find("tablet_automation_sensors");
        for (int i = 0; i < rows.getChildCount(); i++) {
            AutomationSensorItemView row = (AutomationSensorItemView) rows.getChildAt(i);
            if (row.getSensor().getName().startsWith(name)) {
                return row;
            }
        }
        throw new AssertionError("No row for " + name);
    }

    private JsonObject automation(int sensorId) {
        // Throws NullPointerException when no sensor has that id, because byId then returns null.
        return byId("sensors", sensorId).getAsJsonObject("automation");
    }

    private JsonObject scenario(int id) {
        return byId("scenarios", id);
    }

    private JsonObject ambiance(int id) {
        return byId("ambiances", id);
    }

    private JsonObject byId(String list, int id) {
        // Takes a new snapshot on every call, so the values are never cached between assertions.
        for (JsonElement e : standIns.gateway().snapshotOfHome().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((android.widget.TextView) view).getText().toString();
    }

}
