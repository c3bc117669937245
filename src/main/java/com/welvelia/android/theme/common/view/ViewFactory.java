/*
 * Maps a path string to a new theme page controller. Each controller is built with the stored
 * ActivityController and null params. createScreen returns null for any path not listed, and a
 * null mode throws NullPointerException from the string switch. Each call builds a fresh
 * controller; nothing is cached here.
 */
package com.welvelia.android.theme.common.view;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.b.c.screen.ScreenFactory;
import com.welvelia.android.theme.common.view.controller.PagedTutorialFlow;
import com.welvelia.android.theme.common.view.controller.SecurityPage;
import com.welvelia.android.theme.common.view.controller.SupportPage;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.common.view.controller.WebViewController;
import com.welvelia.android.theme.nps.NpsFragment;
import com.welvelia.android.theme.settings.AboutHomeFragment;
import com.welvelia.android.theme.settings.AppsFragment;
import com.welvelia.android.theme.settings.GooglePlayLicenseFragment;
import com.welvelia.android.theme.settings.NotificationChannelsFragment;
import com.welvelia.android.theme.settings.ReinitializationFragment;
import com.welvelia.android.theme.settings.SharingPrefsFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewFactory implements ScreenFactory {
	private static final Logger LOG = LoggerFactory.getLogger(ViewFactory.class);

	/// --------------------------    Données    ----------------------------

	protected final ActivityController context;

	/**
	 * This controller is passed to every screen the factory creates.
	 */
	public ViewFactory(ActivityController context) {
		this.context = context;
	}

	/// ------------------------    Interface Factory    ------------------------

	@Override
	public PageHost createScreen(String mode) {
        // Stays null for any mode without a matching case, and that null is what the caller
        // receives.
        ThemeScreen screen = null;

        switch(mode) {
            case "/theme/webview":
                screen = new WebViewController(context, null);
            break;

            case "/theme/version":
                screen = new AboutHomeFragment(context , null , true , true , true);
            break;

            case "/theme/reinit":
                screen = new ReinitializationFragment(context, null);
            break;

            case "/theme/prefs":
                screen = new SharingPrefsFragment(context, null, false);
            break;

            case "/theme/alert":
                screen = new NotificationChannelsFragment(context, null);
            break;

            case "/theme/applis":
                screen = new AppsFragment(context, null);
            break;

            // Mode spécifique report module
           case "/theme/support":
               // Report module page; it registers itself as the ReportScreen's send listener when
               // its view is built.
               screen = new SupportPage(context, null);
            break;

            case "/theme/security":
                screen = new SecurityPage(context, null);
            break;

            case "/theme/licences_googleplay_services":
                screen = new GooglePlayLicenseFragment(context, null);
            break;

            case "/theme/tutorial":
                screen = new PagedTutorialFlow(context, null);
            break;

            case "/theme/nps":
                screen = new NpsFragment(context, null);
                break;

            // pages legacy qui ne devrait pas être affichées
            case "/theme/legacy":
            // Both legacy paths share a plain WebViewController.
            case "/theme/licensing":
                // TODO : afficher une erreur si c'est le cas !
                screen = new WebViewController(context, null);
                break;
        }

        // Callers must handle null for unknown paths.
        return screen;
	}


}
