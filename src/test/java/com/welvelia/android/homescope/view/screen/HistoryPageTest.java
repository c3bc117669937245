package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandIns;

/** The history from the start, signed in against the gateway stand-in: the gateway's logs, and a new one pushed. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest {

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
    public void theHistoryListsTheGatewaysLogsNewestFirst() {
        signedIn();
        driver.openLink("/domain/history");
        assertEquals(Collections.singletonList("/domain/history"), driver.pagePaths());
        awaitShown("the logs", () -> driver.visibleTexts().contains("14/12/2026 08:00 : Alarm turned off"));
        List<String> texts = driver.visibleTexts();
        assertTrue(texts.indexOf("14/12/2026 18:02 : Alert: motion detected in the Hall")
                < texts.indexOf("14/12/2026 08:00 : Alarm turned off"));

        // a new log on the gateway is pushed, fetched and shown first
        standIns.gateway().addHistory("alarm", "Alarm turned on");
        awaitShown("the new log", () -> driver.visibleTexts().stream().anyMatch(t -> t.endsWith(" : Alarm turned on")));
        texts = driver.visibleTexts();
        assertTrue(texts.get(0).endsWith(" : Alarm turned on"));
        assertTrue(texts.contains("14/12/2026 08:00 : Alarm turned off"));
    }

    // ------------------------------------------------------------------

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
