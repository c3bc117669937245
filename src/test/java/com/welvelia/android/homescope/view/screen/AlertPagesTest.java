/*
 * Drives the signed-in app through the alert list, the alert detail and the alert page opened from
 * a link, against the gateway, XMPP and app-manager services that appRule.standIns() exposes. Each
 * test starts those services itself with StandIns.start, either with the default home or, for the
 * media test, with a home file rewritten by homeWithAPictureAlert. Deleting an alert and marking
 * it read both show up as an alert:<id> command on the gateway, which is how the tests see the
 * app's requests. Alert 201 starts unread and 202 read, and the detail test relies on that.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import stubs.StandIns;

/** The alert pages (/domain/alerts, /domain/alert, /alert/<id>) after sign-in, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertPagesTest {

    /**
     * standInsStartedByTheTest leaves starting the services to each test, so a test can start them
     * with a changed home file.
     */
    @Rule
    public final AppRule appRule = new AppRule().standInsStartedByTheTest();

    private AppDriver app;

    /**
     * Waits for the first alert text before checking the path, because the list fills only after
     * the gateway answers.
     */
    private void signInToAlertList() throws Exception {
        StandIns.start();
        app = appRule.launchAndSignIn();
        app.openLink("/domain/alerts");
        app.awaitUntil(() -> app.visibleTexts().contains("Motion detected: Hall"));
        assertEquals(Collections.singletonList("/domain/alerts"), app.pagePaths());
    }

    @Test
    public void theListShowsTheGatewayAlertsAndDeletesOneAfterConfirmation() throws Exception {
        signInToAlertList();
        assertTrue(app.visibleTexts().contains("Door opened: Front door"));
        assertTrue(app.visibleTexts().contains("14/12/2026 18:02"));

        app.tapText("Motion detected", true);
        app.tapText("Domain alert delete", false);
        assertTrue(app.dialogTexts().contains("Domain alert delete confirm message"));
        app.tapText("Yes", false);
        // The delete reaches the gateway as alert:201; waiting for it keeps the list checks below
        // from running before the reply.
        app.awaitUntil(() -> appRule.standIns().gateway().commands.contains("alert:201"));

        assertFalse(app.visibleTexts().contains("Motion detected: Hall"));
        assertTrue(app.visibleTexts().contains("Door opened: Front door"));
        assertTrue(appRule.standIns().gateway().commands.contains("alert:201"));
    }

    @Test
    public void pushesFromTheGatewayRefreshTheOpenList() throws Exception {
        signInToAlertList();
        // raiseAlert pushes a new alert while the list is open, and the list must update without
        // being reopened.
        appRule.standIns().gateway().raiseAlert("Smoke detected: Kitchen");
        app.awaitUntil(() -> app.visibleTexts().contains("Smoke detected: Kitchen"));
        assertTrue(app.visibleTexts().contains("Smoke detected: Kitchen"));
        assertTrue("a pushed alert joins the cached ones", app.visibleTexts().contains("Motion detected: Hall"));

        appRule.standIns().gateway().deleteAlert(201);
        app.awaitUntil(() -> !app.visibleTexts().contains("Motion detected: Hall"));
        assertFalse("an alert deleted elsewhere leaves", app.visibleTexts().contains("Motion detected: Hall"));
        assertTrue(app.visibleTexts().contains("Smoke detected: Kitchen"));
    }

    /** Alert 202 gets a camera whose media is a picture (jpg), 201 keeps its video. */
    private static File homeWithAPictureAlert() throws Exception {
        // Reads the default home, gives alert 202 a camera with jpg media, and writes the result
        // to a temporary file that is removed when the JVM exits; the caller passes that file to
        // StandIns.start.
        JsonObject home = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/home.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : home.getAsJsonArray("alerts")) {
            JsonObject alert = e.getAsJsonObject();
            if (alert.get("id").getAsInt() == 202) {
                alert.addProperty("camera", "00:0e:8e:00:00:01");
                alert.addProperty("media", "jpg");
            }
        }
        File file = File.createTempFile("home-alerts", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void theDetailShowsRecipientsAndMediaMarksItReadAndOpensVideoOrPicture() throws Exception {
        StandIns.start(homeWithAPictureAlert());
        app = appRule.launchAndSignIn();
        app.openLink("/domain/alerts");
        app.awaitUntil(() -> app.visibleTexts().contains("Motion detected: Hall"));

        app.tapText("Motion detected", false);
        // The recipient's number shows only once the detail has loaded.
        app.awaitUntil(() -> app.visibleTexts().contains("+33600000012"));
        assertEquals(Collections.singletonList("/domain/alert"), app.pagePaths());
        assertTrue(app.visibleTexts().contains("Msisdn type sms"));
        assertTrue(app.visibleTexts().contains("Living room"));
        // Opening unread alert 201 sends alert:201, the same command a delete sends.
        app.awaitUntil(() -> appRule.standIns().gateway().commands.contains("alert:201"));
        assertTrue("a new alert is marked read", appRule.standIns().gateway().commands.contains("alert:201"));

        app.tapText("Living room", false);
        assertEquals(Collections.singletonList("/video"), app.pagePaths());
        app.back();
        // Two backs: one leaves the video, one leaves the detail.
        app.back();
        assertEquals(Collections.singletonList("/domain/alerts"), app.pagePaths());

        app.tapText("Door opened", false);
        app.awaitUntil(() -> app.visibleTexts().contains("demo@example.org"));
        assertFalse("an alert already read is not marked again", appRule.standIns().gateway().commands.contains("alert:202"));
        app.tapText("Living room", false);
        // Tapping the camera on 202 opens /image because its media is jpg.
        assertEquals(Collections.singletonList("/image"), app.pagePaths());
    }

    @Test
    public void theDetailDeletesItsAlertAfterConfirmationAndGoesBackToTheList() throws Exception {
        signInToAlertList();
        app.tapText("Door opened", false);
        app.awaitUntil(() -> app.visibleTexts().contains("demo@example.org"));

        // Answering No keeps the detail open; only Yes sends the delete.
        app.tapText("Domain alert delete", false);
        app.tapText("No", false);
        assertEquals(Collections.singletonList("/domain/alert"), app.pagePaths());
        app.tapText("Domain alert delete", false);
        app.tapText("Yes", false);
        // awaitPageChange waits until the detail path is gone, after which the list must lack the
        // deleted alert.
        app.awaitPageChange("/domain/alert");

        assertEquals(Collections.singletonList("/domain/alerts"), app.pagePaths());
        assertTrue(appRule.standIns().gateway().commands.contains("alert:202"));
        assertFalse(app.visibleTexts().contains("Door opened: Front door"));
        assertTrue(app.visibleTexts().contains("Motion detected: Hall"));
    }

    @Test
    public void anAlertOpenedFromANotificationBeforeSignInShowsAfterItAndBackLeadsThroughTheList() throws Exception {
        StandIns.start();
        // A view link to alert 202, carrying the push_id in a bundle under the alert-data extra,
        // launched before sign-in.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("examplehome://alert/alert/202"));
        Bundle alert = new Bundle();
        alert.putString("push_id", "p-202");
        link.putExtra("com.welvelia.android.applicationmanager.alert.data", alert);
        app = appRule.launchWith(link);
        // The app reports the push id to the app manager at start, before any sign-in.
        app.awaitUntil(() -> pushIdSent("p-202"));
        assertTrue("the start reports the opened push", pushIdSent("p-202"));
        app.signIn();
        app.awaitUntil(() -> app.visibleTexts().contains("Door opened: Front door"));
        // After sign-in the linked alert's page opens; back then goes to the list and then to
        // /wheel, so the link builds that history.
        assertEquals(Collections.singletonList("/alert/202"), app.pagePaths());

        app.back();
        assertEquals(Collections.singletonList("/domain/alerts"), app.pagePaths());
        app.back();
        assertEquals(Collections.singletonList("/wheel"), app.pagePaths());
    }

    /**
     * Scans a copy of the bodies sent to the app manager for an application object whose pushId
     * equals the given one; bodies without it are skipped.
     */
    private boolean pushIdSent(String pushId) {
        for (JsonObject body : appRule.standIns().appManager().bodies.toArray(new JsonObject[0])) {
            JsonObject application = body.getAsJsonObject("application");
            if (application != null && application.has("pushId") && pushId.equals(application.get("pushId").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anAlertMissingFromTheCacheIsLookedUpOnceAndAnUnknownOneReported() throws Exception {
        signInToAlertList();
        // With the push connections dropped, the raised alert never reaches the app, so it is
        // missing from the cache when its link opens.
        appRule.standIns().xmpp().dropConnections();
        int id = appRule.standIns().gateway().raiseAlert("Smoke detected: Kitchen");
        app.openLink("/alert/" + id);
        app.awaitUntil(() -> app.visibleTexts().contains("Smoke detected: Kitchen"));
        assertEquals(Collections.singletonList("/alert/" + id), app.pagePaths());
        app.awaitUntil(() -> Collections.frequency(appRule.standIns().gateway().commands, "alert:" + id) == 2);
        assertEquals("looked up, then marked read", 2, Collections.frequency(appRule.standIns().gateway().commands, "alert:" + id));

        // Id 999 is unknown to the gateway; the page stays, and a dialog other than the loading
        // one reports it.
        app.openLink("/alert/999");
        app.awaitUntil(() -> !app.dialogTexts().isEmpty() && !app.dialogTexts().contains("Loading in progress"));
        assertEquals(Collections.singletonList("/alert/999"), app.pagePaths());
        assertFalse("reported once looked up", app.dialogTexts().isEmpty());
    }
}
