/*
 * Checks the about page reached from the help menu and the pages it lists: legal, licensing,
 * Google Play licence, privacy and reinitialisation. Each test launches, opens the about entry
 * with app.menu, taps entries by string resource name, and checks the page path, visible texts or
 * what the theme WebView loaded. Bundle keys passed to the navigator (bkb_le, bkb_se, hsc_bks_pp)
 * change which entries are shown or where the privacy link points. Some tests go back to the about
 * list between taps.
 */
package com.welvelia.android.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pt.meo.android.smarthome.R;

/** The about page of Domwatch's menu and the legal, licence and privacy pages it lists. */
@RunWith(RobolectricTestRunner.class)
public class AboutPagesTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * The legal address ends in the default locale's country in lower case, so the expected URL
     * depends on the test machine's locale; for example, country US gives ".../legal/1.0/us/".
     */
    private static final String LEGAL_BASE = "http://content.example/ANDROID_FILES/pt.meo.android.smarthome/legal/1.0/"
            + Locale.getDefault().getCountry().toLowerCase(Locale.getDefault()) + "/";

    private static ShadowWebView webView(AppDriver app) {
        return shadowOf((WebView) app.find("theme_webview"));
    }

    @Test
    public void theAboutMenuListsItsPagesAndEachOpens() {
        AppDriver app = AppDriver.launch();
        app.menu("menu_help_home_about");
        assertEquals(Collections.singletonList("/theme/version"), app.pagePaths());
        List<String> texts = app.visibleTexts();
        // The version line is theme_help_version_message formatted with "Homescope", "1.0" and the
        // brand name.
        assertTrue(texts.contains(app.activity().getString(R.string.theme_help_version_message, "Homescope", "1.0",
                app.activity().getString(R.string.theme_brand_name))));
        // Domwatch's menu hides the support entry (bkb_su=false); the others keep their defaults
        assertFalse(texts.contains(app.activity().getString(R.string.theme_help_home_about_support)));

        // Each pair is the string resource name of an about entry and the page path tapping it
        // must open.
        String[][] items = {
                {"theme_help_home_about_legacy", "/theme/legacy"},
                {"theme_help_home_about_licensing", "/theme/licensing"},
                {"theme_help_home_about_licensing_google_play", "/theme/licences_googleplay_services"},
                {"theme_help_home_about_security", "/theme/security"},
                {"theme_help_home_prefs_reinitialisation", "/theme/reinit"}};
        // Going back after each page must return to /theme/version, so all entries are checked
        // within one launch in this order.
        for (String[] item : items) {
            app.tapString(item[0]);
            assertEquals(Collections.singletonList(item[1]), app.pagePaths());
            app.back();
            assertEquals(Collections.singletonList("/theme/version"), app.pagePaths());
        }
    }

    @Test
    public void theLegalPagesLoadTheirAddressesUnderTheAboutTitle() {
        AppDriver app = AppDriver.launch();
        app.menu("menu_help_home_about");

        app.tapString("theme_help_home_about_legacy");
        assertEquals(LEGAL_BASE + "legacy.html", webView(app).getLastLoadedUrl());
        assertTrue(app.visibleTexts().contains(app.activity().getString(R.string.theme_help_home_about_title)));
        // The legal pages load with JavaScript turned off.
        assertFalse(((WebView) app.find("theme_webview")).getSettings().getJavaScriptEnabled());

        // Goes back to the about list first, since the next entry is only tappable there.
        app.back();
        app.tapString("theme_help_home_about_licensing");
        assertEquals(LEGAL_BASE + "licensing.html", webView(app).getLastLoadedUrl());
    }

    @Test
    public void theGooglePlayLicencePageFallsBackToItsDescriptionWithoutPlayServices() {
        AppDriver app = AppDriver.launch();
        app.menu("menu_help_home_about");
        app.tapString("theme_help_home_about_licensing_google_play");

        // Without Play Services the page loads its default description as text/html data instead
        // of a URL.
        ShadowWebView.LoadDataWithBaseURL data = webView(app).getLastLoadDataWithBaseURL();
        assertEquals(app.activity().getString(R.string.theme_google_play_services_license_description_default), data.data);
        assertEquals("text/html", data.mimeType);
    }

    @Test
    public void thePrivacyPageNamesTheBrandAndOpensThePolicyAddressWhenGiven() {
        AppDriver app = AppDriver.launch();
        app.menu("menu_help_home_about");
        app.tapString("theme_help_home_about_security");
        assertTrue(app.visibleTexts().contains(app.activity().getString(R.string.theme_security_description_personal,
                app.activity().getString(R.string.theme_brand_name))));
        // no address given by the about list: no link
        assertFalse(app.find("theme_security_privacy_policy").isShown());

        Bundle args = new Bundle();
        args.putString("hsc_bks_pp", "https://www.portal.example/privacy");
        ((HomescopeApplication) app.activity().getApplication()).getNavigator().navigate("/theme/security", args);
        app.idle();
        View link = app.find("theme_security_privacy_policy");
        assertTrue(link.isShown());
        link.performClick();
        Intent opened = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.portal.example/privacy", opened.getDataString());
    }

    @Test
    public void aboutKeysHideOrShowItsEntries() {
        AppDriver app = AppDriver.launch();
        Bundle args = new Bundle();
        // bkb_le and bkb_se set to false hide the legacy and security entries. Support stays
        // visible because this direct navigation passes no bkb_su.
        args.putBoolean("bkb_le", false);
        args.putBoolean("bkb_se", false);
        ((HomescopeApplication) app.activity().getApplication()).getNavigator().navigate("/theme/version", args);
        app.idle();
        List<String> texts = app.visibleTexts();
        assertFalse(texts.contains(app.activity().getString(R.string.theme_help_home_about_legacy)));
        assertFalse(texts.contains(app.activity().getString(R.string.theme_help_home_about_security)));
        assertTrue(texts.contains(app.activity().getString(R.string.theme_help_home_about_licensing)));
        assertTrue(texts.contains(app.activity().getString(R.string.theme_help_home_about_support)));
    }
}
