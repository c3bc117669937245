package com.welvelia.android.theme.content.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.homescope.AppDriver;

import com.welvelia.android.homescope.AppRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The background refresh of the splash settings and images and of the cross-promoted apps from the content server. */
@RunWith(RobolectricTestRunner.class)
public class ContentRefreshTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * Polls up to 100 times at 100 ms, so about 10 s. It then asserts the condition once more, so
     * a timeout fails with "timed out" instead of falling through.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static File splashDir(Context context) {
        return new File(context.getCacheDir(), "splash");
    }

    @Test
    public void theEndOfTheStartCachesTheSplashImagesAndTheOtherApps() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        appRule.standIns().content().crossApps.add(new String[] {context.getPackageName(), "This app"});
        AppDriver app = AppDriver.launch();
        app.pastStart();
        // Waits for both results, because the apps preference and the six splash images arrive
        // from separate background downloads that can finish in either order.
        waitFor(() -> PrefsHelper.getPref(context, "application.settings") != null
                && splashDir(context).list() != null && splashDir(context).list().length == 6);

        // A single hit shows that finishing the start fetched the splash settings exactly once.
        assertEquals(1, appRule.standIns().content().splashHits.get());
        assertTrue(PrefsHelper.getPref(context, "splash.settings").contains("\"version\":1"));
        // one image per country and orientation of splash.json
        assertTrue(new File(splashDir(context), "us_portrait_1").length() > 0);
        assertTrue(new File(splashDir(context), "fr_landscape_1").length() > 0);
        // the app itself is left out of the apps it promotes
        String apps = PrefsHelper.getPref(context, "application.settings");
        assertTrue(apps, apps.contains("com.example.standin.weather") && apps.contains("com.example.standin.tv"));
        // Wrapping the package name in quotes matches it only as a whole JSON string, not as part
        // of a longer name.
        assertFalse(apps, apps.contains("\"" + context.getPackageName() + "\""));
    }

    @Test
    public void aNewerDisabledSplashDropsTheCachedOne() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        new ThemeContentLoader(context).loadSplashSettingsAsync();
        // The first load must finish caching all six images, so that the next load has a cached
        // version 1 to compare against.
        waitFor(() -> splashDir(context).list() != null && splashDir(context).list().length == 6);

        // Version 2 is newer than the cached 1, so the disabled state it carries replaces the
        // cache rather than being ignored.
        appRule.standIns().content().splashVersion = 2;
        appRule.standIns().content().splashEnabled = false;
        new ThemeContentLoader(context).loadSplashSettingsAsync();
        // An empty directory together with the missing splash.settings preference shows that both
        // the images and the settings were dropped.
        waitFor(() -> splashDir(context).list().length == 0);
        assertNull(PrefsHelper.getPref(context, "splash.settings"));
    }
}
