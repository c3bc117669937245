/*
 * Runs the app from launch through the start page /theme/start, which hosts the splash, setup
 * wizard and tutorial pages through its own content router and ends on /web_sdb. Tests reach the
 * flow through the activity's screen helper and reach the child pages through the router's
 * findScreen, called by reflection; they then read those pages' fields and views. Background work
 * is awaited by polling with a sleep and an idle of the app, failing after about ten seconds. The
 * servers the rule provides supply the app-manager and content responses the assertions compare
 * against.
 */
package com.welvelia.android.theme.common.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.enabler.alerting.HomeAlertService;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.theme.content.loader.ThemeContentLoader;

import pt.meo.android.smarthome.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The start page /theme/start: splash, setup wizard, tutorial, then the first page. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * Up to 100 rounds of 100 ms, about ten seconds. app may be null before any launch, in which
     * case it only sleeps. The closing assertion fails with "timed out" if the condition never
     * held.
     */
    private static void waitFor(AppDriver app, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            if (app != null) {
                app.idle();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static StartFlow<?> flow(AppDriver app) {
        return (StartFlow<?>) app.activity().getHelper().findScreen("/theme/start");
    }

    /** A child page of the start flow, as its router finds it. */
    private static Object page(AppDriver app, String path) throws Exception {
        // getDeclaredMethod also finds a non-public findScreen, so access is opened before it is
        // invoked on the flow's router.
        java.lang.reflect.Method find = StartFlow.ContentRouter.class.getDeclaredMethod("findScreen", String.class);
        find.setAccessible(true);
        return find.invoke(flow(app).router, path);
    }

    @Test
    public void theStartChecksRunAndTheFlowHandsOverToTheSignInPage() {
        AppDriver app = AppDriver.launch();
        app.pastStart();

        // Only /web_sdb remains open, so the start page has handed over and is gone.
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
        assertTrue(app.activity().isReady());
        assertTrue(flow(app).finished.get());
        // the init-app check posted the application and device to the app-manager service
        assertEquals(1, appRule.standIns().appManager().initAppHits.get());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                appRule.standIns().appManager().bodies.get(0).getAsJsonObject("application").get("id").getAsString());
        // the alerting step started the push registration service
        assertEquals(HomeAlertService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theTutorialShowsThePagesOfTheContentServerUntilItIsClosed() throws Exception {
        final AppDriver app = AppDriver.launch();
        // The first active key of the router must be the tutorial, and the pager must already have
        // its adapter before counts are read.
        waitFor(app, () -> "/theme/start/tutorial".equals(flow(app).router.getActiveKeys().get(0))
                && ((ViewPager) app.find("theme_tutorial_viewpager")).getAdapter() != null);

        // one page per entry of tutorial.json (a background and an image per named page)
        assertEquals(2 * appRule.standIns().content().tutorialPages.size(),
                ((ViewPager) app.find("theme_tutorial_viewpager")).getAdapter().getCount());
        assertTrue(appRule.standIns().content().tutorialHits.get() > 0);
        assertEquals(2 * appRule.standIns().content().tutorialPages.size(),
                new File(app.activity().getCacheDir(), "tutorial").list().length);

        // Closing marks tutorialDone and removes /theme/start from the open pages.
        app.tap("theme_tutorial_close");
        assertTrue(flow(app).tutorialDone.get());
        assertFalse(app.pagePaths().contains("/theme/start"));
    }

    @Test
    public void theSplashShowsTheImageTheBackgroundRefreshCached() throws Exception {
        // the end of an earlier start refreshed the splash settings and images from the content server
        final File splashDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "splash");
        new ThemeContentLoader(RuntimeEnvironment.getApplication()).loadSplashSettingsAsync();
        // list() returns null while the folder does not exist yet, hence the null check before
        // counting the six cached files.
        waitFor(null, () -> splashDir.list() != null && splashDir.list().length == 6);

        final AppDriver app = AppDriver.launch();
        final SplashPage<?> splash = (SplashPage<?>) page(app, "/theme/splash");
        // splashData stays null until the splash page has read its settings.
        waitFor(app, () -> splash.splashData != null);

        // The primary image URI starts with the splash folder's file URI, so it comes from the
        // cache and not from the server.
        assertTrue(splash.splashData.getPrimary(), splash.splashData.getPrimary().startsWith(splashDir.toURI().toString()));
        assertTrue(splash.splashData.getPrimary().endsWith("_portrait_1"));
        // and the flow went on past the splash
        assertTrue(flow(app).splashShown.get());
    }

    @Test
    public void theWizardShowsEachStepsProgressAndNoTextForTheCheckSteps() throws Exception {
        // a far-off server clock keeps the setup pending, so the wizard stays on the page
        appRule.standIns().appManager().clockOffsetSeconds = 7200;
        final AppDriver app = AppDriver.launch();
        waitFor(app, () -> app.find("theme_wizard_error_layout").isShown());
        WizardController<?> wizard = (WizardController<?>) page(app, "/theme/start/wizard");

        // the application manager reports each module as it runs
        flow(app).onModuleProgress(62, Module.ModuleId.APP_MANAGER_ALERT_MODULE, "Alerts");
        app.idle();
        assertEquals(3, wizard.stepIndex);
        assertEquals("Alerts", ((TextView) app.find("theme_wizard_step")).getText().toString());
        assertEquals(62, ((ProgressBar) app.find("theme_wizard_progress_bar")).getProgress());
        assertEquals(View.GONE, app.find("theme_wizard_error_layout").getVisibility());

        // The final check module moves to step 4, and the step text is empty even though "..." is
        // passed.
        flow(app).onModuleProgress(100, Module.ModuleId.APP_MANAGER_FINAL_CHECK_MODULE, "...");
        app.idle();
        assertEquals(4, wizard.stepIndex);
        assertEquals("", ((TextView) app.find("theme_wizard_step")).getText().toString());
    }

    @Test
    public void onTheLastTutorialPageTheStartButtonTakesTheCloseIconsPlace() throws Exception {
        final AppDriver app = AppDriver.launch();
        waitFor(app, () -> "/theme/start/tutorial".equals(flow(app).router.getActiveKeys().get(0))
                && ((ViewPager) app.find("theme_tutorial_viewpager")).getAdapter() != null);
        ViewPager pager = (ViewPager) app.find("theme_tutorial_viewpager");
        // Jumps to the last page without animation (false), then idles so the page change is
        // handled before the checks.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        app.idle();

        // On the last page the close icon is hidden, the start button carries the start label, and
        // tapping it leads to /web_sdb.
        assertFalse(app.find("theme_tutorial_close").isShown());
        assertEquals(app.activity().getString(R.string.theme_tutorial_start_label),
                ((TextView) app.find("theme_tutorial_start")).getText().toString());
        app.tap("theme_tutorial_start");
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
    }

    @Test
    public void theTutorialOpenedByLinkShowsTheCachedPagesAndClosesBackToThePageBefore() throws Exception {
        final AppDriver app = AppDriver.launch();
        app.pastStart();
        // Opened by link after the start, the tutorial shows the same page count from the cache,
        // labels its button close, and closing returns to /web_sdb.
        app.openLink("/theme/tutorial");
        assertEquals(Collections.singletonList("/theme/tutorial"), app.pagePaths());
        waitFor(app, () -> ((ViewPager) app.find("theme_tutorial_viewpager")).getAdapter() != null);
        assertEquals(2 * appRule.standIns().content().tutorialPages.size(),
                ((ViewPager) app.find("theme_tutorial_viewpager")).getAdapter().getCount());
        assertEquals(app.activity().getString(R.string.theme_btn_close),
                ((TextView) app.find("theme_tutorial_start")).getText().toString());

        app.tap("theme_tutorial_close");
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
    }
}
