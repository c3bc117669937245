/*
 * Lists the help topics as tappable rows, each tagged with the route string of its help page. The
 * HomeHelpScreen is built once, filled with the links and wired to a click listener, and it is
 * kept until onPageAction clears it. A tap reads the row's tag and asks the navigator to open that
 * route. The toolbar title is set again on every build.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.view.screen2.HomeHelpScreen;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class HelpHomeFragment extends ThemeScreen {

    private static final Logger LOG = LoggerFactory.getLogger(HelpHomeFragment.class);

    /**
     * Constructeur
     *
     * @param controller Reference a l'activite pour les transitions ente pages
     * @param args       Arguments optionnels
     */
    public HelpHomeFragment(ActivityController controller, Bundle args) {
        super(controller, args);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String action, Bundle parameters) {
        // Uses OUTER for every action and parameter set.
        return PageHost.PageLayout.OUTER;
    }

    /**
     * Only a String tag is treated as a route, so rows without a tag or with another tag type do
     * nothing.
     */
    protected void onItemClick(View v) {
        Object obj = v.getTag();
        if (obj instanceof String) {
            String targetPage = (String) obj;
            getNavigator().navigate(targetPage);
        }
    }

    /**********************************************************
     * Event receivers
     **********************************************************/


    @Override
    public void onDetached(ViewProvider provider) {
        // Detaching goes through bindListView, which detaches and then releases the view.
        bindListView((HomeHelpScreen) provider);
    }

    /**********************************************************
     * Gestion de l'affichage
     **********************************************************/

    protected void populateLinks(HomeHelpScreen listView) {
        // Each row gets a title, a description and the route stored as its tag, and the rows
        // appear in the order they are added.
        listView.addItemById(R.string.help_login_link, R.string.help_login_link_desc, "/help/home/login");
        listView.addItemById(R.string.help_system_link, R.string.help_system_link_desc, "/help/home/system");
        listView.addItemById(R.string.help_security_link, R.string.help_security_link_desc, "/help/home/security");
        listView.addItemById(R.string.help_alerts_link, R.string.help_alerts_link_desc, "/help/home/alerts");
        listView.addItemById(R.string.help_video_link, R.string.help_video_link_desc, "/help/home/video");
        listView.addItemById(R.string.help_automation_link, R.string.help_automation_link_desc, "/help/home/automation");
        listView.addItemById(R.string.help_comfort_link, R.string.help_comfort_link_desc, "/help/home/comfort");
        listView.addItemById(R.string.help_other_functions_link, R.string.help_other_functions_link_desc, "/help/home/other_functions");

    }

    /**********************************************************
     * Cycle de vie d'une vue
     **********************************************************/

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing screen makes the next buildScreen create a new screen and add the links again.
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        return createListView(inflater, container, action, params);
    }

    public void bindListView(HomeHelpScreen listView) {
        // The base detach runs before the list view is released.
        super.onDetached(listView);
        listView.release();
    }

    public HomeHelpScreen createListView(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        // The base setup runs before the delegate is obtained or the screen is created.
        super.buildScreen(inflater, container, action, params);

        // Obtain header manager
        BaseToolbarManager headerDelegate = obtainDelegate(action, params);

        // Obtention des donnees et creation de la liste
        if (screen == null) {
            // The delegate is only passed in when the screen is first created.
            screen = new HomeHelpScreen(activity, inflater, container, headerDelegate);
            // Links are added only on first creation, so rebuilding with the same screen does not
            // add the rows a second time.
            populateLinks((HomeHelpScreen) screen);
            ((HomeHelpScreen) screen).setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards to onItemClick, where subclasses can override the tap behaviour.
                    onItemClick(v);
                }
            });
        }

        // Change title
        headerDelegate.setTitleText(app.getText(R.string.theme_help_home_help));

        // The same instance is returned until onPageAction clears screen.
        return (HomeHelpScreen) screen;
    }

    @Override
    public String[] getPermissions() {
        List<String> permissionList = new ArrayList<>();
        // Only the top-level help path is listed here, and each linked topic page is checked by
        // its own controller.
        permissionList.add("/help");
        return permissionList.toArray(new String[permissionList.size()]);
    }
}
