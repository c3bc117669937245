/*
 * Adds one route and replaces two of ViewRouter's routes: "/web_sdb" opens WebSdbScreen,
 * "/settings/application" opens AutoConnectScreen instead of ApplicationSettingsController, and
 * "/theme/version" builds AboutHomeFragment with its last flag true instead of false. Every other
 * code is passed to ViewRouter, which still splits tablet and phone routes using the flag given to
 * this constructor.
 */
package com.welvelia.android.navigation;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.homescope.view.screen.AutoConnectScreen;
import com.welvelia.android.homescope.view.screen.WebSdbScreen;
import com.welvelia.android.theme.settings.AboutHomeFragment;

public class ExtendedViewRouter extends ViewRouter {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ExtendedViewRouter.class);

    public ExtendedViewRouter(ActivityController activityController, boolean tablet) {
        super(activityController, tablet);
    }

    @Override
    public PageHost createScreen(String screenCode) {

        PageHost screen;

        switch (screenCode) {
            case "/web_sdb":
                screen = new WebSdbScreen(context);
                break;
            case "/settings/application":
                screen = new AutoConnectScreen(context, null);
                break;
            case "/theme/version":
                screen = new AboutHomeFragment<>(context, null, true, true, true);
                break;
            default:
                // Codes not matched here, including tablet and phone routes, are resolved by
                // ViewRouter's table.
                screen = super.createScreen(screenCode);
                break;
        }

        return screen;
    }

}
