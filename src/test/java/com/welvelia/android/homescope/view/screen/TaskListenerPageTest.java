/*
 * Checks that a paired change posted on the app's Notifier ends the stored sign-in only for key
 * type 1. The test signs in and waits until the home session manager stops connecting. It then
 * posts a change with second value 2, which must leave the logged flag set and the page at /wheel,
 * and one with second value 1, which must clear the flag and leave only /web_sdb. Each post is
 * followed by driver.idle() so the posted work runs before the asserts.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.notify.Notifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * TaskListenerPage, the view-less page Domwatch registers: on a paired change of key type 1 it ends the stored
 * sign-in (the credential store's launch: logged flag cleared, back stack cleared, sign-in page opened). Nothing in
 * the tree posts that event yet, so the test posts it on the app's Notifier.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListenerPageTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;
    /**
     * Taken from Robolectric's RuntimeEnvironment, so it is the same application object the driver
     * launches and whose SettingsStore the asserts read.
     */
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    @Test
    public void theTaskEventClearsTheSignInAndOpensTheSignInPage() {
        driver = appRule.launchAndSignIn();
        // Waits up to 30000 ms for the home session to stop connecting, so the page stack asserted
        // below is the settled one after sign-in.
        driver.idleUntil(() -> !app.getHomeSessionManager().isConnecting(), 30000);
        SettingsStore store = app.getSettingsStore();
        assertTrue(store.isLogged());

        // The control case: a pair whose second value is 2 must change neither the logged flag nor
        // the single /wheel page.
        Notifier.getInstance().postChangedPair(0, 2);
        driver.idle();
        assertTrue(store.isLogged());
        assertEquals(Collections.singletonList("/wheel"), driver.pagePaths());

        Notifier.getInstance().postChangedPair(0, 1);
        driver.idle();
        assertFalse(store.isLogged());
        assertEquals(Collections.singletonList("/web_sdb"), driver.pagePaths());
    }
}
