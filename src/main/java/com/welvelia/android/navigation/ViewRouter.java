/*
 * Turns a route code string into the PageHost screen to display, building every screen with the
 * context inherited from ViewFactory. A code is first looked up in a table shared by tablet and
 * phone layouts. Only if that misses does the tablet flag, fixed at construction, pick a second
 * table. That second table may map the same code to a different screen for each layout. Codes
 * missing from both tables go to ViewFactory.createScreen. A fresh screen object is made on every
 * call, so nothing is shared between two requests for the same code.
 */
package com.welvelia.android.navigation;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.homescope.view.screen.AlertSettingsController;
import com.welvelia.android.homescope.view.screen.AmbianceSettingsController;
import com.welvelia.android.homescope.view.screen.ApplicationSettingsController;
import com.welvelia.android.homescope.view.screen.AlertDetailPanel;
import com.welvelia.android.homescope.view.screen.AmbiancePickerFragment;
import com.welvelia.android.homescope.view.screen.AutomationPage;
import com.welvelia.android.homescope.view.screen.CameraPresenter;
import com.welvelia.android.homescope.view.screen.DomainAlertsFragment;
import com.welvelia.android.homescope.view.screen.ForgotPasswordFragment;
import com.welvelia.android.homescope.view.screen.GatewayPage;
import com.welvelia.android.homescope.view.screen.HelpController;
import com.welvelia.android.homescope.view.screen.HelpDetailFragment;
import com.welvelia.android.homescope.view.screen.HelpHomeFragment;
import com.welvelia.android.homescope.view.screen.HistoryPresenter;
import com.welvelia.android.homescope.view.screen.HomePanel;
import com.welvelia.android.homescope.view.screen.ImageController;
import com.welvelia.android.homescope.view.screen.LoginController;
import com.welvelia.android.homescope.view.screen.PanoramicScreen;
import com.welvelia.android.homescope.view.screen.RecordingListFragment;
import com.welvelia.android.homescope.view.screen.SecurityPage;
import com.welvelia.android.homescope.view.screen.SecuritySensorsFragment;
import com.welvelia.android.homescope.view.screen.SecuritySettingsFragment;
import com.welvelia.android.homescope.view.screen.SensorController;
import com.welvelia.android.homescope.view.screen.SensorDetailScreen;
import com.welvelia.android.homescope.view.screen.SensorsPage;
import com.welvelia.android.homescope.view.screen.SystemPage;
import com.welvelia.android.homescope.view.screen.TabletCameraFragment;
import com.welvelia.android.homescope.view.screen.TabletGraphFragment;
import com.welvelia.android.homescope.view.screen.TabletHomeFragment;
import com.welvelia.android.homescope.view.screen.SettingsController;
import com.welvelia.android.homescope.view.screen.VideoCameraSettingsPage;
import com.welvelia.android.homescope.view.screen.VideoPage;
import com.welvelia.android.homescope.view.screen.WebPanel;
import com.welvelia.android.theme.common.view.ViewFactory;
import com.welvelia.android.theme.settings.AboutHomeFragment;

public class ViewRouter extends ViewFactory {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ViewRouter.class);
    /**
     * Set once by the constructor and never changed afterwards, so one router always resolves
     * routes for a single layout.
     */
    private boolean tablet = false;

    public ViewRouter(ActivityController activityController, boolean tablet) {
        super(activityController);
        this.tablet = tablet;
    }

    /**
     * A switch on a String compares with equals, so codes must match exactly, including the
     * leading slash; a null screenCode throws NullPointerException before any case is tried.
     */
    @Override
    public PageHost createScreen(String screenCode) {
        PageHost screen;
        switch (screenCode) {
            case "/login":
                screen = new LoginController(context, null);
                break;
            case "/mdp":
                screen = new ForgotPasswordFragment(context, null);
                break;
            case "/domain/camera":
                screen = new CameraPresenter(context, null);
                break;
            case "/sensor/detail":
                screen = new SensorDetailScreen(context, null);
                break;
            case "/domain/history":
                screen = new HistoryPresenter(context, null);
                break;
            case "/domain/alerts":
                screen = new DomainAlertsFragment(context, null);
                break;
            case "/domain/record":
                screen = new RecordingListFragment(context, null);
                break;
            case "/settings/alert":
                screen = new AlertSettingsController(context, null);
                break;
            // ExtendedViewRouter catches this code first and returns AutoConnectScreen instead, so
            // this screen is used only by a plain ViewRouter.
            case "/settings/application":
                screen = new ApplicationSettingsController(context, null);
                break;
            case "/settings/video":
                screen = new VideoCameraSettingsPage(context, null);
                break;
            case "/settings/security":
                screen = new SecuritySettingsFragment(context, null);
                break;
            case "/settings/ambiance":
                screen = new AmbianceSettingsController(context, null);
                break;
            case "/web":
                screen = new WebPanel(context);
                break;
            // Both codes build the same VideoPage, and the screen is not told which of the two
            // codes was requested.
            case "/video/demo":
            case "/video":
                screen = new VideoPage(context, null);
                break;
            case "/image":
                screen = new ImageController(context, null);
                break;
            case "/panoramic":
                screen = new PanoramicScreen(context, null);
                break;
            // The same picker class serves two routes; the third argument, true here and false for
            // the automation route below, is the only thing that tells them apart.
            case "/settings/ambiance/picker":
                screen = new AmbiancePickerFragment(context, null, true);
                break;
            case "/domain/automation/ambiance/picker":
                screen = new AmbiancePickerFragment(context, null, false);
                break;
            case "/help":
                screen = new HelpHomeFragment(context, null);
                break;
            // Several codes share one screen class here and in the next two groups; the screen
            // gets no route code, so its content cannot come from which of these codes was used.
            case "/help/home/security":
            case "/help/home/login":
                screen = new HelpDetailFragment(context, null);
                break;
            case "/help/home/other_functions":
            case "/help/home/comfort":
            case "/help/home/automation":
            case "/help/home/video":
            case "/help/home/alerts":
            case "/help/home/system":
                screen = new HelpController(context, null);
                break;
            case "/theme/prefs":
            case "/theme/parameters":
            case "/theme/facebook":
            case "/theme/twitter":
                screen = new SettingsController(context, null);
                break;
            case "/theme/version":
                // The last argument is false here, while ExtendedViewRouter passes true for the
                // same code.
                screen = new AboutHomeFragment<>(context, null, true, true, false);
                break;
            // Reached only for codes absent from the shared table. For example, "/alert" with
            // tablet true misses every case above, comes here, and returns SecurityPage, while
            // with tablet false the same code returns AlertDetailPanel.
            default:
                // Routes that differ between tablet and phone layouts
                if (tablet) {
                    switch (screenCode) {
                        // The "/tablet/..." codes exist only in this branch; on a phone router
                        // they skip the phone table and go straight to ViewFactory.
                        case "/tablet/home":
                            screen = new TabletHomeFragment(context, null);
                            break;
                        case "/tablet/camera":
                            screen = new TabletCameraFragment(context, null);
                            break;
                        case "/tablet/security":
                        case "/alert":
                            screen = new SecurityPage(context, null);
                            break;
                        case "/tablet/automation":
                            screen = new AutomationPage(context, null);
                            break;
                        // Both layouts handle this code, with TabletGraphFragment here and
                        // SensorController on phones, so one route code opens different screens on
                        // each layout.
                        case "/domain/comfort/graph":
                            screen = new TabletGraphFragment(context, null);
                            break;
                        // On tablets the system overview and its sensors and gateway routes all
                        // open one SystemPage, while on phones the sensors and gateway codes each
                        // open their own page.
                        case "/tablet/system":
                        case "/domain/system/sensors":
                        case "/domain/system/gateway":
                            screen = new SystemPage(context, null);
                            break;
                        default:
                            // What ViewFactory returns for a code it does not know is decided
                            // there, not in this class.
                            screen = super.createScreen(screenCode);
                            break;
                    }
                } else {
                    switch (screenCode) {
                        // Both codes open the same HomePanel, and only on phones; on tablets they
                        // fall through to ViewFactory.
                        case "/wheel":
                        case "/info":
                            screen = new HomePanel(context, null);
                            break;
                        case "/domain/comfort/graph":
                            screen = new SensorController(context, null);
                            break;
                        case "/domain/alert":
                        case "/alert":
                            screen = new AlertDetailPanel(context, null);
                            break;
                        // This code and "/domain/alert" are phone-only; a tablet router hands them
                        // to ViewFactory.
                        case "/domain/security/active_sensors":
                            screen = new SecuritySensorsFragment(context, null);
                            break;
                        case "/domain/system/sensors":
                            screen = new SensorsPage(context, null);
                            break;
                        case "/domain/system/gateway":
                            screen = new GatewayPage(context, null);
                            break;
                        default:
                            screen = super.createScreen(screenCode);
                            break;
                    }
                }
                // Without this break, control would fall out of the outer default into the return,
                // which still gives the same result; it keeps the switch form uniform.
                break;
        }
        // Each path above either assigns screen or takes ViewFactory's result, so screen is always
        // set at this point.
        return screen;
    }
}
