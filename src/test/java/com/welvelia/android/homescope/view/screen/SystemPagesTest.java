package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.After;
import org.junit.Before;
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
import java.util.function.BooleanSupplier;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/**
 * The system jobs from the start, signed in against the gateway stand-in: the sensor list and a sensor's detail with
 * its rename, the gateway's status, the tablet system page.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemPagesTest {

    private StandIns standIns;
    private AppDriver driver;
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void stopStandIns() {
        if (driver != null) {
            driver.close();
        }
        StandIns.stop();
    }

    @Test
    public void aSensorOpenedFromTheListShowsItsStateAndItsNewNameReachesTheGateway() {
        signedIn();
        driver.openLink("/domain/system/sensors");
        awaitShown("the sensors", () -> driver.visibleTexts().contains("Hall"));

        driver.tapText("Hall", false);
        assertEquals(Collections.singletonList("/sensor/detail"), driver.pagePaths());
        awaitShown("the sensor", () -> "Hall".equals(((TextView) driver.find("device_name_edit")).getText().toString()));
        assertTrue(driver.visibleTexts().containsAll(List.of(app.getString(R.string.sensor_status_ok), "40%", "90%")));

        driver.type("device_name_edit", "Entrance");
        ((TextView) driver.find("device_name_edit")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitShown("the rename sent", () -> standIns.gateway().commands.contains("rename"));
        assertEquals("Entrance", sensorName(11));
    }

    @Test
    public void aCameraDetectorShowsItsCameraOptionsWhichReachTheCameraAndCalibratesIt() throws Exception {
        // the garden camera's own detector, as the gateway lists it among its sensors
        JsonObject home = standIns.gateway().snapshotOfHome();
        JsonObject detector = new JsonObject();
        detector.addProperty("id", 17);
        detector.addProperty("rrd_id", 7);
        detector.addProperty("nameable", 1);
        detector.addProperty("deviceMac", "00:0e:8e:00:00:02");
        detector.addProperty("deviceType", "PIR_CAMERA");
        detector.addProperty("name", "Garden camera");
        detector.addProperty("long_name", "Garden camera detector");
        detector.addProperty("name_gender", "f");
        detector.addProperty("batteryLevel", -1);
        detector.addProperty("signalLevel", 4);
        detector.addProperty("customMode", 1);
        detector.addProperty("status", "OK");
        detector.addProperty("categories", "alarm");
        detector.addProperty("trigger", 0);
        home.getAsJsonArray("sensors").add(detector);
        File file = File.createTempFile("home", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.toString().getBytes(StandardCharsets.UTF_8));
        standIns = StandIns.start(file);
        signedIn();
        driver.openLink("/domain/system/sensors");
        awaitShown("the sensors", () -> driver.visibleTexts().contains("Garden camera"));

        driver.tapText("Garden camera", false);
        awaitShown("the camera's options", () -> driver.find("settings_camera_flip").isShown());
        assertEquals("Garden", ((TextView) driver.find("device_name_edit")).getText().toString());

        driver.tap("settings_camera_flip");
        awaitShown("the flip sent", () -> standIns.gateway().commands.contains("camsettings"));
        assertEquals(1, camera("00:0e:8e:00:00:02").get("flip").getAsInt());

        driver.tap("settings_camera_item_calibrate_btn");
        driver.tapDialogButton(app.getString(R.string.yes_btn));
        awaitShown("the calibration sent", () -> standIns.gateway().commands.contains("move"));
    }

    @Test
    public void theGatewayPageShowsItsBatteryAndMobileNetwork() {
        signedIn();
        driver.openLink("/domain/system/gateway");
        assertEquals(Collections.singletonList("/domain/system/gateway"), driver.pagePaths());
        assertTrue(driver.visibleTexts().containsAll(List.of(
                app.getString(R.string.domain_system_gateway_battery_gsm_used),
                app.getString(R.string.domain_system_gateway_power_battery_plugged),
                app.getString(R.string.domain_system_gateway_power_battery_autonomy_mn, 12),
                app.getString(R.string.domain_system_gateway_mobile_network_pinok, "Operator", app.getString(R.string.bearer_3g)),
                app.getString(R.string.domain_system_gateway_dongle_3g_pinok))));
    }

    @Test
    @Config(qualifiers = "sw800dp-land")
    public void theTabletSystemPageShowsTheSensorsBesideTheGateway() {
        signedIn();
        driver.openLink("/tablet/system");
        assertEquals(Collections.singletonList("/tablet/system"), driver.pagePaths());
        awaitShown("the sensors", () -> driver.visibleTexts().containsAll(List.of("Hall", "Front door", "Station")));
        // the gateway's status beside them, without the phone page's own title
        assertTrue(driver.visibleTexts().contains(
                app.getString(R.string.domain_system_gateway_mobile_network_pinok, "Operator", app.getString(R.string.bearer_3g))));
        assertFalse(driver.visibleTexts().contains(app.getString(R.string.domain_system_screen_title)));
    }

    // ------------------------------------------------------------------

    private JsonObject camera(String mac) {
        for (JsonElement c : standIns.gateway().snapshotOfHome().getAsJsonArray("cameras")) {
            if (mac.equals(c.getAsJsonObject().get("mac").getAsString())) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private String sensorName(int id) {
        for (JsonElement s : standIns.gateway().snapshotOfHome().getAsJsonArray("sensors")) {
            if (s.getAsJsonObject().get("id").getAsInt() == id) {
                return s.getAsJsonObject().get("name").getAsString();
            }
        }
        return null;
    }

    private void signedIn() {
        driver = AppDriver.launch();
        driver.pastStart();
        driver.signIn();
        awaitShown("the gateway's settings", () -> app.getSessionStore().getSettingsCopy().getSimSerial() != null);
    }

    private void awaitShown(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not shown in time: " + what + "; texts " + driver.visibleTexts());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            driver.idle();
        }
    }
}
