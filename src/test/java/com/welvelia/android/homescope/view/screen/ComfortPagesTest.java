/*
 * Robolectric tests that sign in with settings through AppRule and then drive the comfort domain
 * through AppDriver. On the tablet home they read the station's values from the visible texts and
 * watch a value change made on the gateway. On both form factors they tap a value to open the
 * graph page. Each graph check reads the last HTML that the graph's WebView loaded, through its
 * Robolectric shadow, and looks for a line built from the measure, the scale and the slice's start
 * date in dd/MM/yyyy form, so every expected date is computed from the clock while the test runs.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pt.meo.android.smarthome.R;

/** Comfort from the start, signed in against the gateway stand-in: the stations on home and the graph pages. */
@RunWith(RobolectricTestRunner.class)
public class ComfortPagesTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;
    /**
     * The application is read once per test instance and used to resolve string resources such as
     * the comfort domain's title.
     */
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletHomeShowsTheStationWithItsValues() {
        driver = appRule.launchSignedInWithSettings();
        driver.awaitShown("the station", () -> driver.visibleTexts().contains("Station"));
        List<String> texts = driver.visibleTexts();
        // the station's temperature and humidity follow its name in the comfort domain
        int station = texts.indexOf("Station");
        assertTrue(texts.indexOf(app.getString(R.string.domain_comfort_title)) < station);
        // The two texts right after "Station" are its values in order, temperature then humidity:
        // with the station at index k, subList(k + 1, k + 3) takes indexes k + 1 and k + 2,
        // expected to be 21 and 45.
        assertEquals(List.of("21", "45"), texts.subList(station + 1, station + 3));

        // Setting sensor 16's temperature on the gateway must reach the shown home without any
        // tap, and awaitShown fails the test if "23" never appears.
        appRule.standIns().gateway().setSensorValue(16, "Temperature", "23");
        driver.awaitShown("the new temperature", () -> driver.visibleTexts().contains("23"));
    }

    @Test
    public void aValueTappedOnThePhoneHomeOpensItsGraphWhichMovesBySlice() {
        driver = appRule.launchSignedInWithSettings();
        // the comfort domain is the last of the wheel's domains
        for (int i = 0; i < 7 && !driver.visibleTexts().contains("45"); i++) {
            // Each touch at (230, 38) turns the wheel by one domain. The loop stops as soon as the
            // humidity "45" is visible, or after seven turns, in which case the tap below finds
            // nothing.
            driver.touch("sfr_wheel", 230, 38);
        }
        driver.tapText("45", false);
        // Exactly one page path, the comfort graph, must be open after the tap.
        assertEquals(Collections.singletonList("/domain/comfort/graph"), driver.pagePaths());
        // The same Calendar is moved back one day after the previous-slice tap, so the expected
        // date follows the slice the graph shows.
        Calendar day = Calendar.getInstance();
        driver.awaitShown("today's graph", () -> graphShows("Humidity day " + date(day) + ": 45"));
        // The gateway must have received a day graph request for sensor 16 starting today, in the
        // form graph:16:day:dd/MM/yyyy.
        assertTrue(appRule.standIns().gateway().commands.contains("graph:16:day:" + date(day)));

        driver.tap("btn_previous_slice");
        day.add(Calendar.DAY_OF_YEAR, -1);
        driver.awaitShown("yesterday's graph", () -> graphShows("Humidity day " + date(day) + ": 45"));

        driver.tap("btn_scale_month");
        Calendar month = Calendar.getInstance();
        // The month scale is expected to start on day 1 of the current month, whatever day the
        // test runs.
        month.set(Calendar.DAY_OF_MONTH, 1);
        driver.awaitShown("this month's graph", () -> graphShows("Humidity month " + date(month) + ": 45"));

        // the station selector of the action bar leaves with the page
        assertTrue(driver.find("nav_spin").isShown());
        driver.back();
        android.view.View selector = driver.activity().findViewById(R.id.nav_spin);
        // After back, the selector may be gone from the hierarchy (null) or only hidden, and
        // either case passes.
        assertTrue(selector == null || !selector.isShown());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aValueTappedOnTheTabletHomeOpensTwoGraphsOfItsStation() {
        driver = appRule.launchSignedInWithSettings();
        driver.awaitShown("the station", () -> driver.visibleTexts().contains("45"));
        driver.tapText("45", false);
        assertEquals(Collections.singletonList("/domain/comfort/graph"), driver.pagePaths());
        String today = date(Calendar.getInstance());
        // On the tablet the page holds two graph views: index 0 shows temperature and index 1
        // shows humidity, both for today.
        driver.awaitShown("two graphs", () -> graphShows("graph_view_0", "Temperature day " + today + ": 21")
                && graphShows("graph_view_1", "Humidity day " + today + ": 45"));

        driver.tap("btn_scale_year");
        Calendar year = Calendar.getInstance();
        // The year scale is expected to start on day 1 of the current year.
        year.set(Calendar.DAY_OF_YEAR, 1);
        driver.awaitShown("this year's graphs", () -> graphShows("graph_view_0", "Temperature year " + date(year) + ": 21")
                && graphShows("graph_view_1", "Humidity year " + date(year) + ": 45"));
    }

    // ------------------------------------------------------------------

    private boolean graphShows(String text) {
        // The phone page has a single graph view with the id graph_view, so this form checks that
        // view.
        return graphShows("graph_view", text);
    }

    /**
     * Finds the graph container by id name, then its inner WebView, and reads the last
     * loadDataWithBaseURL call recorded by Robolectric's shadow. It returns false until something
     * has been loaded, which lets awaitShown keep polling it.
     */
    private boolean graphShows(String graph, String text) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL loaded =
                shadowOf((WebView) driver.find(graph).findViewById(R.id.graph_webview)).getLastLoadDataWithBaseURL();
        return loaded != null && loaded.data.contains(text);
    }

    private static String date(Calendar c) {
        // Locale.ROOT keeps the digits and separators the same whatever the default locale. A new
        // formatter is made on each call, so no SimpleDateFormat instance is shared.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(c.getTime());
    }
}
