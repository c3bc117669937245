package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/**
 * The system jobs from the start, signed in against the gateway stand-in: the sensor list and a sensor's detail with
 * its rename, the gateway's status, the tablet system page; and the history of the home.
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
        assertTrue(driver.visibleTexts().containsAll(List.of(app.getString(R.string.sensor_status_ok), "40%", "900%")));

        driver.type("device_name_edit", "Entrance");
        ((TextView) driver.find("device_name_edit")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitShown("the rename sent", () -> standIns.gateway().commands.contains("rename"));
        assertEquals("Entrance", sensorName(11));
    }

    @Test
    public void theGatewayPageShowsItsBatteryAndMobileNetwork() {
        signedIn();
        driver.openLink("/domain/system/gateway");
        assertEquals(Collections.singletonList("/domain/system/gateway"), driver.pagePaths());
        System.out.println("TEXTS " + driver.visibleTexts());
        assertTrue(driver.visibleTexts().containsAll(List.of(
                app.getString(R.string.domain_system_gateway_battery_gsm_used),
                app.getString(R.string.domain_system_gateway_power_battery_plugged))));
    }

    @Test
    @Config(qualifiers = "sw800dp-land")
    public void theTabletSystemPageShowsTheSensorsBesideTheGateway() {
        signedIn();
        driver.openLink("/tablet/system");
        assertEquals(Collections.singletonList("/tablet/system"), driver.pagePaths());
        awaitShown("the sensors", () -> driver.visibleTexts().contains("Hall"));
        System.out.println("TEXTS " + driver.visibleTexts());
    }

    @Test
    public void theHistoryListsTheGatewaysLogsNewestFirst() {
        signedIn();
        driver.openLink("/domain/history");
        assertEquals(Collections.singletonList("/domain/history"), driver.pagePaths());
        awaitShown("the logs", () -> driver.visibleTexts().contains("14/12/2026 08:00 : Alarm turned off"));
        List<String> texts = driver.visibleTexts();
        assertTrue(texts.indexOf("14/12/2026 18:02 : Alert: motion detected in the Hall")
                < texts.indexOf("14/12/2026 08:00 : Alarm turned off"));
    }

    // ------------------------------------------------------------------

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
