/*
 * A page controller that shows a SecurityScreen with an optional privacy link. The link URL comes
 * from the "hsc_bks_pp" bundle entry, read at construction and again whenever the view is built.
 * createView reuses the cached screen, registers this page as its PrivacyListener, and shows the
 * privacy control only when the URL is non-empty. onPrivacyClick opens that URL with an
 * ACTION_VIEW intent. Detaching releases the view, and onPageAction drops the cached screen so the
 * next build creates a fresh one.
 */
package com.welvelia.android.theme.common.view.controller;

import pt.meo.android.smarthome.R;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.screen.SecurityScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityPage<T extends BaseApplication> extends ThemeScreen implements SecurityScreen.PrivacyListener {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityPage.class);

    /**
     * Stays null when no bundle supplies "hsc_bks_pp"; the privacy control is then hidden.
     */
    protected String url;

    public SecurityPage(ActivityController context, Bundle params) {
        super(context, params);
        url = null;

        if (params != null) {
            url = params.getString("hsc_bks_pp");
        }
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String path, Bundle params) {
        // The same OUTER layout is returned for every path and bundle.
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public void onPrivacyClick() {
        Intent pivacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // If no installed app can handle the URL, the ActivityNotFoundException is swallowed
            // and the tap has no effect.
            activity.startActivity(pivacyIntent);
        }
        catch (ActivityNotFoundException anfe) {
            // L'application demandée n'est pas disponible
        }
    }

    @Override
    public void onDetached(ViewProvider view) {
        // Only a SecurityScreen is accepted; any other ViewProvider fails this cast.
        attachPage((SecurityScreen) view);
    }

    /**
     * Runs the parent's detach logic first, then releases the view's resources.
     */
    public void attachPage(SecurityScreen view) {
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing the cached screen after the parent handles the action makes the next createView
        // build a new SecurityScreen and register the listener again.
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String mode, Bundle params) {
        return createView(inflater, container, mode, params);
    }

    public SecurityScreen createView(LayoutInflater inflater, ViewGroup container, String mode, Bundle params) {
        // Création ou récupération du pont vers la couche des vues
        super.buildScreen(inflater, container, mode, params);
        // The toolbar manager is fetched on every build, even when the screen is reused, so the
        // title below is applied each time.
        BaseToolbarManager toolbarManager = this.obtainDelegate(mode, params);
        if (screen == null) {
            screen = new SecurityScreen(activity, inflater, container, toolbarManager);
            ((SecurityScreen) screen).setListener((SecurityScreen.PrivacyListener) this);
        }

        // Extraction des paramètres
        if (params != null && params.containsKey("hsc_bks_pp")) {
            // A later bundle with the key replaces the URL. A bundle without the key keeps the
            // value already held.
            url = params.getString("hsc_bks_pp");
        }

        // Configuration des boutons
        ((SecurityScreen) screen).setPrivacyVisible(!TextUtils.isEmpty(url));

        // phase d'ouverture et affichage des informations à l'utilisateur
        toolbarManager.setTitleText(app.getText(R.string.theme_help_home_about_title));
        // The reused or new screen is returned, with privacy visibility refreshed for the current
        // URL.
        return (SecurityScreen) screen;

    }

    @Override
    public String[] getPermissions() {
        // Declares the single path this page answers to.
        return new String[] {"/theme/security"};
    }
}
