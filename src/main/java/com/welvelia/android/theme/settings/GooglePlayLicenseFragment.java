/*
 * Shows the Google Play services license in a WebViewScreen. Each createContentView call builds or
 * reuses the screen, sets the title and starts a new GooglePlayLicenseLoader with this fragment as
 * the callback. The loader answers on the main thread. onLoaded shows the license as plain text,
 * and onUnavailable shows a default description through loadHtml. onPageAction clears screen, so
 * the null checks drop any result that arrives after that.
 */
package com.welvelia.android.theme.settings;

import pt.meo.android.smarthome.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.common.view.screen.WebViewScreen;
import com.welvelia.android.theme.content.loader.GooglePlayLicenseLoader;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Écran d'affichage de la licence Google Play Services.
 */
public class GooglePlayLicenseFragment<T extends BaseApplication> extends ThemeScreen implements GooglePlayLicenseLoader.LicenseCallback {

    private final static Logger log = LoggerFactory.getLogger(GooglePlayLicenseFragment.class);

    public GooglePlayLicenseFragment(ActivityController activity, Bundle args){
        super(activity,args);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String actionId, Bundle args) {
        return PageHost.PageLayout.OUTER ;
    }

    @Override
    public void onUnavailable() {
        // Runs on the main thread, because the loader delivers its results on
        // AndroidSchedulers.mainThread.
        WebViewScreen scr = (WebViewScreen) screen ;
        if(null != scr){
            scr.loadHtml(activity.getString(R.string.theme_google_play_services_license_description_default));
        }
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        // Casts to WebViewScreen; setDelegate then detaches it through the parent and releases it.
        setDelegate((WebViewScreen) delegate);
    }

    public void setDelegate(WebViewScreen delegate) {
        super.onDetached(delegate);

        delegate.release();
    }

    @Override
    public void onPageAction(String actionId) {
        super.onPageAction(actionId);
        screen = null ;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {
        return createContentView(inflater,parent,actionId,args);
    }

    @Override
    public void onLoaded(String licenseContent) {
        WebViewScreen scr = (WebViewScreen) screen ;
        if(null != scr){
            // The content is the localized header, a CRLF, then the license body. It is passed
            // with a text/plain type, unlike the HTML string that onUnavailable uses.
            scr.loadData(licenseContent, "text/plain");
        }
    }

    public WebViewScreen createContentView(LayoutInflater inflater, ViewGroup container, String actionId, Bundle args) {
        super.buildScreen(inflater,container,actionId,args);

        final BaseToolbarManager tm = obtainDelegate(actionId,args);

        final WebViewScreen scr ;
        if(null == screen){
            scr = new WebViewScreen(activity,inflater,container,tm) ;
            screen = scr ;
        } else {
            scr = (WebViewScreen) screen ;
        }

        // The title is set before the load starts. The load runs on every build, even for a reused
        // screen, so the text is fetched again each time; app serves as the loader's Context.
        tm.setTitleRes(R.string.theme_help_home_about_title);

        // Charger la source Google Play
        new GooglePlayLicenseLoader(app).loadLicense(this);

        return scr ;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                "/theme/licences_googleplay_services"
        };
    }

}
