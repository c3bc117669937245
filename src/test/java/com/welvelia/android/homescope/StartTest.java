/*
 * Checks that the application built from the manifest holds its HTTP client, home database and
 * task scheduler. It also checks that a launched app starts on one page and moves between pages by
 * menu and back.
 */
package com.welvelia.android.homescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppRule appRule = new AppRule();

    @Test
    public void theApplicationOfTheManifestCreatesItsServices() {
        // The cast throws ClassCastException if the manifest names another application class, so
        // the test fails before any assertion runs.
        HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getHttpClient());
        assertNotNull(app.getHomeDatabase());
        assertNotNull(app.getTaskScheduler());
    }

    @Test
    public void domwatchOpensOnTheStartPageAndNavigatesByPath() {
        AppDriver app = AppDriver.launch();
        // A one-element list means the launch left exactly the start page and no other path.
        assertEquals(Collections.singletonList("/theme/start"), app.pagePaths());
        assertNotNull(app.activity().getSupportActionBar());

        // The menu item is picked by its resource name, after which the help page must be the only
        // page and must show the login link text.
        app.menu("menu_help_home_help");
        assertEquals(Collections.singletonList("/help"), app.pagePaths());
        assertTrue(app.visibleTexts().contains(app.activity().getString(pt.meo.android.smarthome.R.string.help_login_link)));

        app.back();
        assertEquals(Collections.singletonList("/theme/start"), app.pagePaths());
    }
}
