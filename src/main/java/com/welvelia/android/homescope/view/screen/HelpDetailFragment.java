/*
 * Shows one help article chosen by the page action, inside the outer page layout. A
 * HelpDetailedScreen is built once with the toolbar delegate and kept until onPageAction clears
 * it. Each build sets the toolbar title, and for the login and security actions it also sets a
 * header and the first text block and logs a "help" page view. The permissions list names the same
 * two actions.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.common.view.screen.HelpDetailedScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class HelpDetailFragment extends ThemeScreen {

    private static final Logger LOG = LoggerFactory.getLogger(HelpDetailFragment.class);

    /**
     * Constructeur
     *
     * @param controller Reference a l'activite pour les transitions ente pages
     * @param args       Arguments optionnels
     */
    public HelpDetailFragment(ActivityController controller, Bundle args) {
        super(controller, args);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String action, Bundle parameters) {
        // Uses OUTER for every action and parameter set.
        return PageHost.PageLayout.OUTER;
    }

    /**********************************************************
     * Event receivers
     **********************************************************/


    @Override
    public void onDetached(ViewProvider provider) {
        // Detaching goes through bindDetailView, which detaches and then releases the view.
        bindDetailView((HelpDetailedScreen) provider);
    }

    /**********************************************************
     * Gestion de l'affichage
     **********************************************************/

    public void bindDetailView(HelpDetailedScreen detailView) {
        // The base detach runs before the view is released.
        super.onDetached(detailView);
        detailView.release();
    }

    /**********************************************************
     * Cycle de vie d'une vue
     **********************************************************/

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing screen forces the next buildScreen to create a fresh HelpDetailedScreen.
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        return createDetailView(inflater, container, action, params);
    }

    public HelpDetailedScreen createDetailView(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        // The base setup runs before the delegate is obtained or the screen is created.
        super.buildScreen(inflater, container, action, params);

        // Obtain header manager
        BaseToolbarManager headerDelegate = obtainDelegate(action, params);

        // Obtention des donnees et creation de la liste
        if (screen == null) {
            // The delegate is only passed in when the screen is first created, and a reused screen
            // keeps the delegate it was built with.
            screen = new HelpDetailedScreen(activity, inflater, container, headerDelegate);
        }

        // Change title
        headerDelegate.setTitleText(app.getText(R.string.theme_help_home_help));

        // action must be non-null here; any other action leaves the header and blocks as they
        // were, which is empty on a newly built screen.
        if (action.equals("/help/home/security")) {
            AppReporter.logPageView(app, "help", null);

            ((HelpDetailedScreen) screen).setHeader(R.string.help_security_link);
            ((HelpDetailedScreen) screen).setBlocks(0, R.string.help_security_description_1);

        } else if (action.equals("/help/home/login")) {
            // Login help is logged under the same "help" page name as security help.
            AppReporter.logPageView(app, "help", null);

            ((HelpDetailedScreen) screen).setHeader(R.string.help_login_link);
            ((HelpDetailedScreen) screen).setBlocks(0, R.string.help_login_description_1);
        }

        // The same screen instance is returned on every build until onPageAction clears it.
        return (HelpDetailedScreen) screen;
    }

    @Override
    public String[] getPermissions() {
        // These two routes match the actions that createDetailView fills with content.
        List<String> permissionList = new ArrayList<>();
        permissionList.add("/help/home/login");
        permissionList.add("/help/home/security");
        return permissionList.toArray(new String[permissionList.size()]);
    }
}
