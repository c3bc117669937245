/*
 * Signs in, opens each link-only path through AppDriver.openLink, and checks that the path becomes
 * the sole page and shows a known text. Each row pairs a path with the name of a string resource,
 * looked up by name at run time. The demo video path is only checked for its page path.
 */
package com.welvelia.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Paths the routers register that no menu, tile or list of the app leads to: an app link opens them,
 * each on the page that its sibling path shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkOnlyPagesTest {

    @Rule
    public final AppRule appRule = new AppRule();

    @Test
    public void eachLinkOnlyPathOpensItsPage() {
        AppDriver app = appRule.launchPastStartAndSignIn();
        String[][] pages = {
                {"/theme/parameters", "settings_security_header"},
                {"/theme/facebook", "settings_security_header"},
                {"/theme/twitter", "settings_security_header"},
                {"/info", "domain_video_title"},
        };
        for (String[] page : pages) {
            app.openLink(page[0]);
            // Each link replaces the stack instead of stacking on the last page, so the list holds
            // only this path.
            assertEquals(Collections.singletonList(page[0]), app.pagePaths());
            // getIdentifier resolves the resource name in the app's package and returns 0 when it
            // is missing, after which getString throws.
            int text = app.activity().getResources().getIdentifier(page[1], "string", app.activity().getPackageName());
            assertTrue(page[0], app.visibleTexts().contains(app.activity().getString(text)));
        }

        // the demo video (its menu item stays hidden while the demo address is empty)
        app.openLink("/video/demo");
        assertEquals(Collections.singletonList("/video/demo"), app.pagePaths());
    }
}
