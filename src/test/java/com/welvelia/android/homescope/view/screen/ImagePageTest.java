/*
 * Robolectric test of the image viewer that starts its own gateway data. It gives every alert in a
 * copy of stubs/home.json a camera and jpg media, starts StandIns from that copy, then launches
 * and signs in through AppDriver directly. The first alert's picture must load with no dialog.
 * After the gateway marks the other alert's picture path as gone, opening that picture must show
 * the error dialog.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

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

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/** The image viewer, opened from an alert whose camera media is a picture. */
@RunWith(RobolectricTestRunner.class)
public class ImagePageTest {

    @Rule
    public final AppRule appRule = new AppRule().standInsStartedByTheTest();

    @Test
    public void anAlertPictureOpensInTheImageViewerAndAPictureTheGatewayLostShowsTheError() throws Exception {
        // the default home's alerts carry videos; this one gives both alerts a camera picture
        JsonObject home = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/home.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Every alert gets the same camera and media, so both alerts lead to a picture.
        for (JsonElement e : home.getAsJsonArray("alerts")) {
            e.getAsJsonObject().addProperty("camera", "00:0e:8e:00:00:01");
            e.getAsJsonObject().addProperty("media", "jpg");
        }
        File file = File.createTempFile("home-picture", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        StandIns standIns = StandIns.start(file);

        AppDriver app = AppDriver.launch();
        app.signIn();
        app.openLink("/domain/alerts");
        app.awaitUntil(() -> app.visibleTexts().contains("Door opened: Front door"));
        openPicture(app, "Door opened");

        // the picture, not in the cache yet, is fetched with the session on the load planned again and shown in
        // place of the progress, with no error
        app.awaitUntil(() -> app.find("image_progress").getVisibility() == View.GONE);
        assertNotNull(((ImageView) app.find("image")).getDrawable());
        assertEquals(Collections.emptyList(), app.dialogTexts());

        // Two backs leave the image viewer and the alert's page, returning to the alerts list.
        app.back();
        app.back();
        // Adding this path to gone makes the gateway fail the picture of the motion alert opened
        // next.
        standIns.gateway().gone.add("/stand-in/records/alert201.jpg");
        openPicture(app, "Motion detected");
        app.awaitUntil(() -> !app.dialogTexts().isEmpty());
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.error_title)));
    }

    /** Opens the alert whose text starts with {@code alert}, then its camera's recording: the image viewer. */
    private static void openPicture(AppDriver app, String alert) {
        // Tapping the alert opens its detail, where the camera's recording appears under the
        // camera's name; tapping that must open /image.
        app.tapText(alert, false);
        app.awaitUntil(() -> app.visibleTexts().contains("Living room"));
        app.tapText("Living room", false);
        assertEquals(Collections.singletonList("/image"), app.pagePaths());
    }
}
