package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/**
 * The system jobs from the start, signed in against the gateway stand-in: the sensor list and a sensor's detail with
 * its rename, the gateway's status, the tablet system page.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemPagesTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aSensorOpenedFromTheListShowsItsStateAndItsNewNameReachesTheGateway() {
        driver = appRule.launchSignedInWithSettings();
        driver.openLink("/domain/system/sensors");
        driver.awaitShown("the sensors", () -> driver.visibleTexts().contains("Hall"));

        driver.tapText("Hall", false);
        assertEquals(Collections.singletonList("/sensor/detail"), driver.pagePaths());
        // The detail loads its name field after opening, so the test waits for Hall before
        // checking the status and the two percentages.
        driver.awaitShown("the sensor", () -> "Hall".equals(((TextView) driver.find("device_name_edit")).getText().toString()));
        assertTrue(driver.visibleTexts().containsAll(List.of(app.getString(R.string.sensor_status_ok), "40%", "90%")));

        driver.type("device_name_edit", "Entrance");
        ((TextView) driver.find("device_name_edit")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.awaitShown("the rename sent", () -> appRule.standIns().gateway().commands.contains("rename"));
        assertEquals("Entrance", sensorName(11));
    }

    @Test
    public void aCameraDetectorShowsItsCameraOptionsWhichReachTheCameraAndCalibratesIt() throws Exception {
        // the cameras' own detectors, as the gateway lists them among its sensors
        JsonObject home = appRule.standIns().gateway().snapshotOfHome();
        // Two camera detectors are added, each tied to a camera by MAC. The restart below makes
        // the app see them.
        home.getAsJsonArray("sensors").add(cameraDetector(17, "00:0e:8e:00:00:02", "Garden camera"));
        home.getAsJsonArray("sensors").add(cameraDetector(18, "00:0e:8e:00:00:01", "Living room camera"));
        File file = File.createTempFile("home", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        StandIns.start(file);
        driver = appRule.launchSignedInWithSettings();
        driver.openLink("/domain/system/sensors");
        driver.awaitShown("the sensors", () -> driver.visibleTexts().contains("Garden camera"));

        driver.tapText("Garden camera", false);
        driver.awaitShown("the camera's options", () -> driver.find("settings_camera_flip").isShown());
        // The detail's name field shows Garden, not the detector's own name, Garden camera.
        assertEquals("Garden", ((TextView) driver.find("device_name_edit")).getText().toString());

        // each option this camera model shows, named and tapped, reaches the camera's own setting
        String[][] options = {
                {"settings_camera_flip", "flip", "1", "settings_video_camera_flip"},
                {"led_active", "ledMode", "1", "settings_video_camera_led"},
                {"rec_24", "rec24", "0", "settings_video_camera_rec24"},
        };
        for (String[] option : options) {
            // Each label is looked up by resource name at run time, so the table can carry names
            // rather than ids.
            assertEquals(app.getString(app.getResources().getIdentifier(option[3], "string", app.getPackageName())),
                    ((TextView) driver.find(option[0])).getText().toString());
            driver.tap(option[0]);
            driver.awaitShown(option[0] + " sent", () -> option[2].equals(camera("00:0e:8e:00:00:02").get(option[1]).getAsString()));
        }
        // this older model has neither calibration nor scan
        assertFalse(driver.find("settings_camera_item_calibrate_btn").isShown());
        assertFalse(driver.find("scan_on_detection").isShown());

        // Back to the list, where the other camera's detector does have a calibrate button.
        // Confirming with yes sends a move command.
        driver.back();
        driver.tapText("Living room camera", false);
        driver.awaitShown("the camera's options", () -> driver.find("settings_camera_item_calibrate_btn").isShown());
        driver.tapText(app.getString(R.string.settings_video_camera_calibrate));
        driver.tapDialogButton(app.getString(R.string.yes_btn));
        driver.awaitShown("the calibration sent", () -> appRule.standIns().gateway().commands.contains("move"));
    }

    @Test
    public void theGatewayPageShowsItsBatteryAndMobileNetwork() {
        driver = appRule.launchSignedInWithSettings();
        driver.openLink("/domain/system/gateway");
        assertEquals(Collections.singletonList("/domain/system/gateway"), driver.pagePaths());
        // The battery in use, plugged power, an autonomy formatted with 12, the 3G operator
        // network with its PIN accepted, and the dongle line must all show.
        assertTrue(driver.visibleTexts().containsAll(List.of(
                app.getString(R.string.domain_system_gateway_battery_gsm_used),
                app.getString(R.string.domain_system_gateway_power_battery_plugged),
                app.getString(R.string.domain_system_gateway_power_battery_autonomy_mn, 12),
                app.getString(R.string.domain_system_gateway_mobile_network_pinok, "Operator", app.getString(R.string.bearer_3g)),
                app.getString(R.string.domain_system_gateway_dongle_3g_pinok))));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletSystemPageShowsTheSensorsBesideTheGateway() {
        driver = appRule.launchSignedInWithSettings();
        driver.openLink("/tablet/system");
        assertEquals(Collections.singletonList("/tablet/system"), driver.pagePaths());
        driver.awaitShown("the sensors", () -> driver.visibleTexts().containsAll(List.of("Hall", "Front door", "Station")));
        // the gateway's status beside them, without the phone page's own title
        assertTrue(driver.visibleTexts().contains(
                app.getString(R.string.domain_system_gateway_mobile_network_pinok, "Operator", app.getString(R.string.bearer_3g))));
        // The gateway's status shows beside the sensors, but the phone system page's title does
        // not.
        assertFalse(driver.visibleTexts().contains(app.getString(R.string.domain_system_screen_title)));
    }

    // ------------------------------------------------------------------

    private JsonObject camera(String mac) {
        for (JsonElement c : appRule.standIns().gateway().snapshotOfHome().getAsJsonArray("cameras")) {
            if (mac.equals(c.getAsJsonObject().get("mac").getAsString())) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Builds one sensor entry of the shape the gateway lists, as a PIR_CAMERA linked to its camera
     * through deviceMac. rrd_id is derived as id minus 10, so id 17 gives 7.
     */
    private static JsonObject cameraDetector(int id, String cameraMac, String name) {
        JsonObject detector = new JsonObject();
        detector.addProperty("id", id);
        detector.addProperty("rrd_id", id - 10);
        detector.addProperty("nameable", 1);
        detector.addProperty("deviceMac", cameraMac);
        detector.addProperty("deviceType", "PIR_CAMERA");
        detector.addProperty("name", name);
        detector.addProperty("long_name", name + " detector");
        detector.addProperty("name_gender", "f");
        detector.addProperty("batteryLevel", -1);
        detector.addProperty("signalLevel", 4);
        detector.addProperty("customMode", 1);
        detector.addProperty("status", "OK");
        detector.addProperty("categories", "alarm");
        detector.addProperty("trigger", 0);
        return detector;
    }

    private String sensorName(int id) {
        for (JsonElement s : appRule.standIns().gateway().snapshotOfHome().getAsJsonArray("sensors")) {
            if (s.getAsJsonObject().get("id").getAsInt() == id) {
                return s.getAsJsonObject().get("name").getAsString();
            }
        }
        return null;
    }
}
