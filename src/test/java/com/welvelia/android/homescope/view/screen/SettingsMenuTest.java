package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/** The settings menu (/theme/prefs, SettingsController) opened from Domwatch's options menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    /** Signs in the stand-in's account through the app's web sign-in, then waits for the gateway's settings. */
    private AppDriver launchSignedIn() {
        driver = appRule.launchAndSignIn();
        // The menu's headers depend on the gateway settings, so the test idles until they are
        // loaded, with a limit of 30000.
        driver.idleUntil(driver::hasGatewaySettings, 30000);
        return driver;
    }

    /**
     * Keeps the known headers that are on screen, in this array's fixed order rather than screen
     * order. The comparisons below therefore test which headers are present, not their layout. For
     * example, a screen showing only the alerts and security headers gives [alerts, security].
     */
    private List<String> shownHeaders(AppDriver driver) {
        List<String> texts = driver.visibleTexts();
        List<String> out = new ArrayList<>();
        for (int res : new int[] {R.string.settings_application_header, R.string.settings_alerts_header,
                R.string.settings_video_header, R.string.settings_security_header, R.string.settings_ambiance_header}) {
            if (texts.contains(app.getString(res))) {
                out.add(app.getString(res));
            }
        }
        return out;
    }

    @Test
    public void signedInTheMenuListsTheAccountsSettingsAndOpensEach() {
        launchSignedIn();

        driver.menu("menu_help_home_prefs");
        assertEquals(Collections.singletonList("/theme/prefs"), driver.pagePaths());
        // a finger on the up arrow at the top left reaches this page's own toolbar, which goes back
        driver.touch("", 28, 28);
        assertEquals(Collections.singletonList("/wheel"), driver.pagePaths());
        driver.menu("menu_help_home_prefs");
        // Signed in with all features, all five headers are listed.
        assertEquals(Arrays.asList(app.getString(R.string.settings_application_header),
                app.getString(R.string.settings_alerts_header), app.getString(R.string.settings_video_header),
                app.getString(R.string.settings_security_header), app.getString(R.string.settings_ambiance_header)),
                shownHeaders(driver));

        // Pairs each header's view id name with the page path it must open.
        String[][] items = {
                {"settings_application_header", "/settings/application"},
                {"settings_alerts_header", "/settings/alert"},
                {"settings_video_header", "/settings/video"},
                {"settings_security_header", "/settings/security"},
                {"settings_ambiance_header", "/settings/ambiance"}};
        // Each header opens its own page as the only page, and back returns to the menu, so the
        // loop starts every item from the menu.
        for (String[] item : items) {
            driver.tapItem(item[0]);
            assertEquals(Collections.singletonList(item[1]), driver.pagePaths());
            driver.back();
            assertEquals(Collections.singletonList("/theme/prefs"), driver.pagePaths());
        }
    }

    @Test
    public void theMenuIsEmptySignedOutAndRebuildsWhenTheSessionSignsIn() {
        driver = appRule.launch();
        driver.menu("menu_help_home_prefs");
        assertEquals(Collections.singletonList("/theme/prefs"), driver.pagePaths());
        // Signed out, the menu still shows its settings block but no header.
        assertTrue(driver.visibleTexts().contains(app.getString(R.string.settings_settings_block)));
        assertEquals(Collections.emptyList(), shownHeaders(driver));

        // What the sign-in does once its code is checked (CheckCodeClient, SdbWebLauncher): store the account, then
        // start the session; here while the menu shows.
        JsonObject account = appRule.standIns().gateway().account();
        // The login and token are stored before the session starts, because the session signs in
        // with whatever the store holds. The token goes into the password field.
        app.getSettingsStore().setLogin(account.get("login").getAsString());
        app.getSettingsStore().setPassword(account.get("token").getAsString());
        app.getHomeSessionManager().start();
        // Waits until the session is no longer connecting. The extra idle lets the menu rebuild
        // from the new session.
        driver.idleUntil(() -> !app.getHomeSessionManager().isConnecting(), 30000);
        driver.idle();

        assertTrue(app.getSettingsStore().isLogged());
        assertEquals(Collections.singletonList("/theme/prefs"), driver.pagePaths());
        // The menu stays open and gains at least the application, alerts, video and security
        // headers. Ambiance is not required here.
        assertTrue(shownHeaders(driver).containsAll(Arrays.asList(app.getString(R.string.settings_application_header),
                app.getString(R.string.settings_alerts_header), app.getString(R.string.settings_video_header),
                app.getString(R.string.settings_security_header))));
    }

    @Test
    public void videoAndAmbianceItemsNeedTheBoxFeatures() throws Exception {
        // An account without video (nor homescope) on a gateway whose Hue hub is off.
        JsonObject home = appRule.standIns().gateway().snapshotOfHome();
        JsonObject flags = home.getAsJsonObject("account").getAsJsonObject("flags");
        flags.addProperty("video", 0);
        flags.addProperty("homescope", 0);
        home.getAsJsonObject("gateway").addProperty("hue_hub_status", 0);
        File file = File.createTempFile("home", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        StandIns.start(file);

        launchSignedIn();
        driver.menu("menu_help_home_prefs");

        // Without those features, only the application, alerts and security headers remain, so
        // video and ambiance both depend on them.
        assertEquals(Arrays.asList(app.getString(R.string.settings_application_header),
                app.getString(R.string.settings_alerts_header), app.getString(R.string.settings_security_header)),
                shownHeaders(driver));
    }
}
