/*
 * Tests the /web page opened from the security settings' see_planning button. openSecuritySettings
 * signs in, waits until the driver reports gateway settings, and walks the settings menu to
 * /settings/security; each test then taps see_planning. The first checks the address handed to the
 * WebView and that JavaScript is on. The second calls the page's WebViewClient directly to compare
 * an https link with a tel link. The third restarts the servers with a home that lacks
 * planning_url and expects the page to be left.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import java.util.Collections;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/**
 * The web page (/web, WebPanel), opened by the security settings' planning button with the gateway's planning
 * address. Under Robolectric the WebView loads nothing: the tests read
 * what it was asked to load and play the WebView's part for a tapped link.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    /** Signs in through the app's web sign-in and opens the security settings from the settings menu. */
    private void openSecuritySettings() {
        driver = appRule.launchAndSignIn();
        // The security settings depend on the gateway's settings, so the menu is only walked once
        // hasGatewaySettings holds, waiting at most 30000 ms.
        driver.idleUntil(driver::hasGatewaySettings, 30000);
        driver.menu("menu_help_home_prefs");
        driver.tapItem("settings_security_header");
        assertEquals(Collections.singletonList("/settings/security"), driver.pagePaths());
    }

    @Test
    public void thePlanningButtonOpensTheGatewaysPlanningPage() {
        openSecuritySettings();
        driver.tap("see_planning");

        assertEquals(Collections.singletonList("/web"), driver.pagePaths());
        WebView web = (WebView) driver.find("web_view");
        // Read from the gateway's current home snapshot, so the expected address follows whatever
        // home the servers serve.
        String planning = appRule.standIns().gateway().snapshotOfHome().getAsJsonObject("gateway").get("planning_url").getAsString();
        assertEquals(planning, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The heading is checked through the app's settings_security_header resource rather than a
        // written-out text.
        assertTrue(driver.visibleTexts().contains(app.getString(R.string.settings_security_header)));
    }

    @Test
    public void otherSchemesGoToTheSystemAndLeaveThePageWhileWebLinksStay() {
        openSecuritySettings();
        driver.tap("see_planning");
        WebView web = (WebView) driver.find("web_view");
        WebViewClient client = shadowOf(web).getWebViewClient();

        // false means the WebView keeps loading the https link itself: the page stays on /web and
        // no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://planning.example.org/week"));
        driver.idle();
        assertEquals(Collections.singletonList("/web"), driver.pagePaths());
        assertNull(shadowOf(driver.activity()).getNextStartedActivity());

        // true means the client took the tel link: it starts an ACTION_VIEW intent for that URI
        // and closes /web, leaving /settings/security alone on the stack.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+33600000012"));
        driver.idle();
        Intent started = shadowOf(driver.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:+33600000012"), started.getData());
        assertEquals(Collections.singletonList("/settings/security"), driver.pagePaths());
    }

    @Test
    public void withoutAPlanningAddressThePageIsLeft() throws Exception {
        // planning_url is removed from both the gateway and the cameraSettings objects, so neither
        // part of the home can supply the address.
        JsonObject home = appRule.standIns().gateway().snapshotOfHome();
        home.getAsJsonObject("gateway").remove("planning_url");
        home.getAsJsonObject("cameraSettings").remove("planning_url");
        // The edited home is written to a temporary file removed on JVM exit, and
        // StandIns.start(file) runs before sign-in so the app only ever sees the home without an
        // address.
        File file = File.createTempFile("home", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        StandIns.start(file);

        openSecuritySettings();
        driver.tap("see_planning");

        // With no address the page does not stay: the stack is back to the security settings
        // alone.
        assertEquals(Collections.singletonList("/settings/security"), driver.pagePaths());
    }
}
