/*
 * Robolectric test that signs in with settings, opens the history page by its link and checks that
 * the gateway's logs appear newest first. It then adds a log on the gateway and waits for the page
 * to show it without any user action, at the top of the list, while the older logs stay.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The history from the start, signed in against the gateway stand-in: the gateway's logs, and a new one pushed. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;

    @Test
    public void theHistoryListsTheGatewaysLogsNewestFirst() {
        driver = appRule.launchSignedInWithSettings();
        driver.openLink("/domain/history");
        assertEquals(Collections.singletonList("/domain/history"), driver.pagePaths());
        driver.awaitShown("the logs", () -> driver.visibleTexts().contains("14/12/2026 08:00 : Alarm turned off"));
        List<String> texts = driver.visibleTexts();
        // Newest first means the later entry of the same day has the lower index.
        assertTrue(texts.indexOf("14/12/2026 18:02 : Alert: motion detected in the Hall")
                < texts.indexOf("14/12/2026 08:00 : Alarm turned off"));

        // a new log on the gateway is pushed, fetched and shown first
        appRule.standIns().gateway().addHistory("alarm", "Alarm turned on");
        // The new log's time prefix depends on when it is added, so only its ending is matched.
        driver.awaitShown("the new log", () -> driver.visibleTexts().stream().anyMatch(t -> t.endsWith(" : Alarm turned on")));
        texts = driver.visibleTexts();
        // The new log at index 0 shows that it went to the top of the list.
        assertTrue(texts.get(0).endsWith(" : Alarm turned on"));
        assertTrue(texts.contains("14/12/2026 08:00 : Alarm turned off"));
    }

}
