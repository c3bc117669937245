/*
 * Fills the cross-promoted apps through ThemeContentLoader and then checks that the apps page
 * lists them with a working store button. The loader writes application.settings in the
 * background, so the test polls that preference before opening the page. The RecyclerView is then
 * measured and laid out by hand so its rows are bound before texts and view holders are read.
 */
package com.welvelia.android.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;

import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.theme.content.loader.ThemeContentLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;

/** The apps page of Domwatch's menu: the content server's cross-promoted apps, each with a store link. */
@RunWith(RobolectricTestRunner.class)
public class AppsListTest {

    @Rule
    public final AppRule appRule = new AppRule();

    @Test
    public void theAppsPageListsTheContentServersAppsAndOpensTheirStorePage() throws Exception {
        AppDriver app = AppDriver.launch();
        // the end of the start flow fetches the cross-promoted apps (StartFlow.advanceFlow)
        new ThemeContentLoader(app.activity().getApplication()).loadCrossReferences();
        // Polls up to 100 times at 100 ms for the background load to store application.settings.
        for (int i = 0; i < 100 && PrefsHelper.getPref(app.activity(), "application.settings") == null; i++) {
            Thread.sleep(100);
        }
        // One cross-references hit confirms the list came from a single fetch.
        assertEquals(1, appRule.standIns().content().crossHits.get());

        app.menu("theme_help_home_apps");
        assertEquals(Collections.singletonList("/theme/applis"), app.pagePaths());
        RecyclerView list = (RecyclerView) app.find("theme_application_layout");
        // Without a measure and layout pass the RecyclerView binds no rows, so visibleTexts and
        // findViewHolderForAdapterPosition would find nothing.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        List<String> texts = app.visibleTexts();
        // Converts the expected HTML to plain text: bold tags drop, <br/> becomes a line break,
        // and trim removes trailing whitespace.
        assertTrue(texts.toString(), texts.contains(Html.fromHtml("<b>Weather</b><br/><b>Weather</b> from the content stand-in").toString().trim()));
        assertTrue(texts.toString(), texts.contains(Html.fromHtml("<b>TV</b><br/><b>TV</b> from the content stand-in").toString().trim()));

        // not installed: the button downloads from the store
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals(app.activity().getString(R.string.theme_application_action_download),
                ((android.widget.TextView) first.itemView.findViewById(R.id.theme_application_action)).getText().toString());
        first.itemView.findViewById(R.id.theme_application_action).performClick();
        Intent store = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is theme_nps_promote_store_details_uri formatted with the app's
        // package name.
        assertEquals(app.activity().getString(R.string.theme_nps_promote_store_details_uri, "com.example.standin.weather"),
                store.getDataString());
    }
}
