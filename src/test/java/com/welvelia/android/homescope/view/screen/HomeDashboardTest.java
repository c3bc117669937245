/*
 * Robolectric tests of the home after sign-in: the phone's domain wheel, the tablet home with its
 * side menu, the alarm-mode action, and reloads pushed by the gateway. On the phone, nextDomain
 * turns the wheel by one domain with a touch at NEXT_ON_WHEEL on sfr_wheel, and the selected
 * domain is read as the first visible text. The number and order of nextDomain calls therefore
 * decide which domain each check sees. Actions are verified through the gateway's recorded
 * commands, and pushed changes through awaitText or awaitShown, which idle until the text appears.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/**
 * The home after sign-in against the stand-ins: the phone's domain wheel (/wheel, HomePanel), the tablet home
 * (/tablet/home, TabletHomeFragment) with its side menu (HomeMenuPresenter, TabletMenuWall), the dashboard's alarm-mode
 * action, and the push session (PushMessageHandler) that reloads a list when the gateway changes.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

    /** The next domain on the wheel, drawn right of the selected one (the wheel then turns it to the top). */
    private static final float[] NEXT_ON_WHEEL = {230, 38};

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    private void nextDomain() {
        driver.touch("sfr_wheel", NEXT_ON_WHEEL[0], NEXT_ON_WHEEL[1]);
    }

    private String text(int res) {
        return app.getString(res);
    }

    /** Idles until a shown text is {@code text} (or ends with it), a server or push answer being awaited, at most 15 s. */
    private boolean awaitText(String text, boolean atTheEnd) {
        // Polls for up to 15000 ms, then checks once more so that the caller learns whether the
        // wait succeeded. When atTheEnd is true a suffix match is enough, which suits lines that
        // start with a time.
        driver.idleUntil(() -> driver.visibleTexts().stream().anyMatch(shown -> atTheEnd ? shown.endsWith(text) : shown.equals(text)), 15000);
        return driver.visibleTexts().stream().anyMatch(shown -> atTheEnd ? shown.endsWith(text) : shown.equals(text));
    }

    @Test
    public void phoneWheelShowsEachDomainOfTheAccountWithItsData() {
        driver = appRule.launchPastStartAndSignIn();
        assertEquals(Collections.singletonList("/wheel"), driver.pagePaths());
        // the account has video, alarm, comfort and automation: eight domains, cameras first
        assertEquals(text(R.string.domain_video_title), driver.visibleTexts().get(0));

        // Seven pairs for the seven domains after video, in wheel order. Each pair holds the title
        // expected first and a text that must appear on that domain's view.
        String[][] expected = {
                {text(R.string.domain_security_title), "On"},
                {text(R.string.domain_system_title), "Front door : Sensor status low bat"},
                {text(R.string.domain_history_title), "14/12/2026 18:02 : Alert: motion detected in the Hall"},
                {text(R.string.domain_record_title), "Living room"},
                {text(R.string.domain_alert_title), "Motion detected: Hall"},
                {text(R.string.domain_automation_title), "Leaving home"},
                {text(R.string.domain_comfort_title), "Station"},
        };
        for (String[] domain : expected) {
            // One turn per pair, so pair i is checked after i + 1 turns away from video.
            nextDomain();
            List<String> texts = driver.visibleTexts();
            assertEquals(domain[0], texts.get(0));
            assertTrue(domain[1] + " in " + texts, texts.contains(domain[1]));
        }
    }

    @Test
    public void aHomescopeAccountHasNoSystemDomainAndItsSecurityShowsOnlyTheModes() throws Exception {
        JsonObject home;
        // Reads the default home data from a path relative to the working directory.
        try (Reader r = Files.newBufferedReader(new File("stubs/home.json").toPath(), StandardCharsets.UTF_8)) {
            home = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Setting account.flags.homescope to 1 gives the account this test needs, and the
        // temporary file written next carries the change.
        home.getAsJsonObject("account").getAsJsonObject("flags").addProperty("homescope", 1);
        File file = File.createTempFile("home-homescope", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        // StandIns must be started from the modified file before launch so that sign-in loads it.
        StandIns.start(file);
        driver = appRule.launchPastStartAndSignIn();

        // One turn from video lands on security, which must show the mode "On" but neither
        // "Custom" nor the active-sensors tile.
        nextDomain();
        List<String> texts = driver.visibleTexts();
        assertEquals(text(R.string.domain_security_title), texts.get(0));
        assertTrue(texts.contains("On"));
        assertFalse(texts.contains("Custom"));
        assertFalse(driver.find("active_sensors_btn").isShown());

        // The next turn goes straight to history, which shows that no system domain lies between
        // security and history.
        nextDomain();
        assertEquals(text(R.string.domain_history_title), driver.visibleTexts().get(0));
    }

    @Test
    public void eachDashboardTileOpensItsPage() {
        driver = appRule.launchPastStartAndSignIn();
        // domain (as the wheel turns to it), tile, page
        String[][] tiles = {
                {"domain_security_title", "active_sensors_btn", "/domain/security/active_sensors"},
                {"domain_system_title", "system_view_sensors", "/domain/system/sensors"},
                {"domain_system_title", "system_view_gateway", "/domain/system/gateway"},
                {"domain_history_title", "all_history", "/domain/history"},
                {"domain_record_title", "all_records", "/domain/record"},
                {"domain_record_title", "last_record", "/video"},
                {"domain_alert_title", "all_alerts", "/domain/alerts"},
                {"domain_alert_title", "last_alert", "/domain/alert"},
        };
        for (String[] tile : tiles) {
            // Resolves the domain title by resource name, e.g. domain_system_title, into the text
            // the wheel shows first.
            String domain = text(app.getResources().getIdentifier(tile[0], "string", app.getPackageName()));
            // back on the wheel, the domain shown last comes again at the next frames
            driver.awaitShown("the wheel's domain", () -> {
                // Draws one frame of the wheel on each poll, because the wheel shows its domain
                // only once it has been drawn.
                driver.drawFrames(driver.find("sfr_wheel"), 1);
                return !driver.visibleTexts().isEmpty();
            });
            // the wheel turns one way and does not wrap: the tiles go in its order
            for (int turns = 0; !domain.equals(driver.visibleTexts().get(0)) && turns < 8; turns++) {
                // The loop ends after eight turns even if the title is never reached, and in that
                // case the tile wait below fails.
                nextDomain();
            }
            // the tile is bound when its data comes, and laid out at the next frame
            driver.awaitShown(tile[1], () -> {
                driver.drawFrames(driver.find("sfr_wheel"), 1);
                // Polls for a shown, laid-out, clickable view with the tile's id, drawing one
                // wheel frame on each try.
                return shownClickable(tile[1]) != null;
            });
            tapShown(tile[1]);
            // The tile id is the failure message, so a wrong page names the tile that opened it.
            assertEquals(tile[1], Collections.singletonList(tile[2]), driver.pagePaths());
            driver.back();
            // Back must return to /wheel before the next tile's domain is looked for.
            assertEquals(Collections.singletonList("/wheel"), driver.pagePaths());
        }
    }

    @Test
    public void anAlarmModeChangeReachesTheGatewayAndOffersThePlanning() {
        driver = appRule.launchPastStartAndSignIn();
        // One turn moves from video to security, where the switch below is tapped.
        nextDomain();

        driver.tap("detection_enabled");
        // The mode must already have reached the gateway when the planning dialog is checked.
        assertEquals("ON", appRule.standIns().gateway().alarmMode());
        Dialog planning = ShadowDialog.getLatestDialog();
        assertTrue(planning.isShowing());

        // The secondary button is the one that accepts the planning, and it must add planning-on
        // to the alarm-mode command.
        View yes = planning.findViewById(R.id.theme_popup_dialog_button_secondary);
        yes.performClick();
        // idle runs pending work so the command is recorded before the assertion; the full command
        // list is the failure message.
        driver.idle();
        assertTrue(appRule.standIns().gateway().commands.toString(), appRule.standIns().gateway().commands.contains("alarm-mode:ON:planning-on"));
        // the gateway's change comes back through the push session: two sensors watch in mode ON
        assertTrue(awaitText(app.getResources().getQuantityString(R.plurals.domain_security_active_sensors, 2, 2), false));
    }

    /** Taps the shown view of that id that handles clicks (a slide item repeats its ids in hidden parts). */
    private void tapShown(String idName) {
        // Searches the whole window because several views can share the id, and takes the first
        // one that qualifies.
        View view = shownClickable(idName);
        if (view == null) {
            // Failing with the id name makes a missing tile plain instead of causing a
            // NullPointerException on the click.
            throw new AssertionError("No shown " + idName);
        }
        view.performClick();
        // idle lets the click's navigation or request finish before the caller checks the result.
        driver.idle();
    }

    private View shownClickable(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> found = new java.util.ArrayList<>();
        collect(driver.activity().getWindow().getDecorView(), id, found);
        for (View view : found) {
            // A view qualifies only if it is shown, has a non-zero height (it has been laid out)
            // and has a click listener; hidden copies inside slide items fail one of these tests.
            if (view.isShown() && view.getHeight() > 0 && view.hasOnClickListeners()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Depth-first walk that appends every view with the id, each parent before its children, so
     * the list follows layout order.
     */
    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    @Test
    public void theAutomationActionsReachTheGateway() {
        driver = appRule.launchPastStartAndSignIn();
        // Six turns from video reach automation, the seventh domain in the wheel's order.
        for (int i = 0; i < 6; i++) {
            nextDomain();
        }
        assertEquals(text(R.string.domain_automation_title), driver.visibleTexts().get(0));

        // Plays the scenario and switches the plug; the gateway must record both, as scenario-play
        // and plug:on.
        tapShown("scenario_action_play");
        tapShown("sensor_control_on_off_action");
        List<String> commands = appRule.standIns().gateway().commands;
        assertTrue(commands.toString(), commands.contains("scenario-play") && commands.contains("plug:on"));
    }

    @Test
    public void changesPushedByTheGatewayReloadTheDomainShown() {
        driver = appRule.launchPastStartAndSignIn();
        // Pushed changes are checked only once the xmpp side has at least one session open, so the
        // test waits for one first.
        assertTrue(awaitSession());
        StandIns standIns = appRule.standIns();
        // the domains in the wheel's order: history, recordings, alerts, then comfort
        for (int i = 0; i < 3; i++) {
            // Three turns from video land on history.
            nextDomain();
        }
        standIns.gateway().addHistory("alarm", "Alarm turned on");
        assertTrue(driver.visibleTexts().toString(), awaitText("Alarm turned on", true));

        nextDomain();
        assertEquals(text(R.string.domain_record_title), driver.visibleTexts().get(0));
        // A recording added for the second camera must appear as "Garden" on the recordings
        // domain.
        standIns.gateway().addRecording("00:0e:8e:00:00:02", 30);
        assertTrue(driver.visibleTexts().toString(), awaitText("Garden", false));

        nextDomain();
        standIns.gateway().raiseAlert("Smoke detected: Kitchen");
        assertTrue(awaitText("Smoke detected: Kitchen", false));

        // Two turns from alerts pass automation and reach comfort.
        nextDomain();
        nextDomain();
        assertEquals(text(R.string.domain_comfort_title), driver.visibleTexts().get(0));
        // Sensor 16's temperature is set to 19 and must reach the comfort domain's view.
        standIns.gateway().setSensorValue(16, "Temperature", "19");
        assertTrue(driver.visibleTexts().toString(), awaitText("19", false));
    }

    private boolean awaitSession() {
        // Same pattern as awaitText: idle for up to 15000 ms, then return the final session check.
        driver.idleUntil(() -> appRule.standIns().xmpp().sessions() > 0, 15000);
        return appRule.standIns().xmpp().sessions() > 0;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletHomeShowsTheDomainCardsAndItsSideMenuOpensADomain() {
        driver = appRule.launchPastStartAndSignIn();
        // With the tablet qualifiers, the same sign-in lands on /tablet/home instead of /wheel.
        assertEquals(Collections.singletonList("/tablet/home"), driver.pagePaths());
        List<String> texts = driver.visibleTexts();
        for (String shown : Arrays.asList(text(R.string.domain_security_title), "Motion detected: Hall",
                text(R.string.domain_video_title), text(R.string.domain_automation_title), "Leaving home",
                text(R.string.domain_comfort_title), "Station", text(R.string.domain_system_title))) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        View menu = driver.find("tablet_menu_wall");
        // The wall's labels are read only after one frame of it has been drawn.
        driver.drawFrames(menu, 1);
        List<String> menuTexts = driver.visibleTexts();
        for (int label : new int[] {R.string.home_menu_title_security, R.string.home_menu_title_video,
                R.string.home_menu_title_automation, R.string.home_menu_title_comfort, R.string.home_menu_title_system,
                R.string.home_menu_title_history}) {
            assertTrue(menuTexts.contains(text(label)));
        }

        // the first item of the menu, security
        driver.touch("tablet_menu_wall", 120, 60);
        // A touch at (120, 60) hits the first cell, security.
        assertEquals(Collections.singletonList("/tablet/security"), driver.pagePaths());

        // each item with the D-pad (Robolectric draws the wall's cells untransformed, so a touch finds only the
        // first): up to the first item, then down one at a time
        for (int i = 0; i < 6; i++) {
            // Six presses are enough to reach the first of the six items.
            driver.key("tablet_menu_wall", KeyEvent.KEYCODE_DPAD_UP);
        }
        for (String path : new String[] {"/tablet/security", "/tablet/camera", "/tablet/automation",
                "/domain/comfort/graph", "/tablet/system", "/domain/history"}) {
            // Centre opens the focused item and down moves to the next one. The paths follow the
            // menu order: comfort opens its graph and history opens the domain page.
            driver.key("tablet_menu_wall", KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(Collections.singletonList(path), driver.pagePaths());
            driver.key("tablet_menu_wall", KeyEvent.KEYCODE_DPAD_DOWN);
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletHomeShowsTheSystemErrorUntilTheGatewayAnswersItsLists() {
        // holdLists keeps the gateway from answering list requests, so the home must show
        // error_no_sensor until the hold is released.
        appRule.standIns().gateway().holdLists(true);
        driver = appRule.launchPastStartAndSignIn();
        driver.awaitShown("the system error", () -> driver.visibleTexts().contains(text(R.string.error_no_sensor)));

        appRule.standIns().gateway().holdLists(false);
        driver.awaitShown("the gateway's status", () -> driver.visibleTexts().contains(text(R.string.domain_system_gateway_battery_gsm_used)));
        // Once the lists arrive, the error text must be gone, not merely joined by the gateway's
        // status.
        assertFalse(driver.visibleTexts().contains(text(R.string.error_no_sensor)));
    }
}
