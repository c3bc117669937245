/*
 * Tablet dashboard presenter built on HomescopeBasePresenter. Building and restoring the view both
 * go through createTabletHomeView, which binds the activity's menu wall, creates the dashboard
 * view once and then calls handleNavigation. navigateToLogin computes the home's enabled domains
 * and starts the loads for each one. isFeatureEnabled reads that same list, so it returns false
 * for every domain until navigateToLogin has run.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.view.screen2.HomeScreen;
import com.welvelia.android.homescope.view.screen2.TabletHomeView;
import com.welvelia.android.homescope.view.screen.control.GatewayListener;
import com.welvelia.android.homescope.view.widget.TabletMenuWall;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class TabletHomeFragment extends HomescopeBasePresenter {

    private final static Logger LOG = LoggerFactory.getLogger(TabletHomeFragment.class);
    /**
     * Domains enabled for the home; null until navigateToLogin sets them.
     */
    private List<HomeDomain> enabledFeatures = null;

    public TabletHomeFragment(ActivityController controller, Bundle args) {
        super(controller, args);
    }

    @Override
    public void onChanged(int event, String... keys) {
        // Base handling runs first; event 4 additionally queues an alert lookup when the view
        // exists and both security and alerts are enabled.
        super.onChanged(event, keys);
        switch (event) {
            case 4:
                if (screen != null) {
                    if (isFeatureEnabled(HomeDomain.SECURITY) && isFeatureEnabled(HomeDomain.ALERT)) {
                        alertManager.queueAlertLookup(6, 2, this, 2);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onAlertClicked(View view, Announcement alert) {
        // Clicks arriving after the view is gone do nothing.
        if (screen != null) {
            AppReporter.logUserAction(app, "show_alert_detail_shortcut", null);
            getNavigator().navigate(AlertDetailPanel.buildAlertPath(alert.announcementId));
        }
    }

    @Override
    public void onPageAction(String path) {
        super.onPageAction(path);
        // The snapshot timer stops after the base class has handled the action.
        cancelRefreshTimer();
    }

    @Override
    public boolean isFeatureEnabled(HomeDomain domain) {
        // A null list counts every domain as disabled.
        return enabledFeatures != null ? enabledFeatures.contains(domain) : false;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater layoutInflater, ViewGroup viewGroup, String s, Bundle bundle) {
        return createTabletHomeView(layoutInflater, viewGroup, s, bundle);
    }

    @Override
    public HomeScreen restoreViewState(LayoutInflater layoutInflater, ViewGroup viewGroup, String action,
                                       Bundle state) {
        // Restoring takes the same path as building, so both end in createTabletHomeView.
        return createTabletHomeView(layoutInflater, viewGroup, action, state);
    }

    public TabletHomeView createTabletHomeView(LayoutInflater layoutInflater, ViewGroup viewGroup, String action, Bundle state) {
        // Calls the base restoreViewState directly; calling this class's override would loop back
        // here.
        super.restoreViewState(layoutInflater, viewGroup, action, state);
        ((Domwatch) activity).getViewModel().bind((TabletMenuWall) activity.findViewById(R.id.tablet_menu_wall), null);
        ((Domwatch) activity).getViewModel().selectSection((HomeDomain) null);
        setFullscreen(false);

        // The dashboard view, its dialogs and its listener are set up once; later builds reuse
        // them, while navigation handling and the page-view report run every time.
        if (screen == null) {
            screen = new TabletHomeView(activity, layoutInflater, viewGroup, ((HomescopeApplication) app).getLuxLevelManager().getLevels());
            createLoadingDialogs();
            createPlanningDialog();
            ((TabletHomeView) screen).setListener((GatewayListener) this);
        }
        handleNavigation();

        AppReporter.logPageView(app, "panel_dashboard", null);

        return (TabletHomeView) screen;
    }

    @Override
    protected void navigateToLogin() {
        super.navigateToLogin();

        // The domain list is rebuilt from current home data after the base class has run, and each
        // enabled domain then starts its own loads; a null list starts none.
        enabledFeatures = HomeDomain.domainsFor(statusProvider.getHomeData());

        if (enabledFeatures != null) {
            if (enabledFeatures.contains(HomeDomain.CAMERA)) {
                loadCameras();
            }

            if (enabledFeatures.contains(HomeDomain.SYSTEM)) {
                requestSystemStatus();
            }

            if (enabledFeatures.contains(HomeDomain.AUTOMATION)) {
                // Automation loads devices using the value returned by consumePendingId, plus the
                // controllable sensor list and cached scenarios, each request with its own
                // callback tag.
                loadDevices(consumePendingId());
                ((HomescopeApplication) app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 8);
                ((HomescopeApplication) app).getScenarioService().requestCachedScenarios(9, 2, this, 11);
            }

            if (enabledFeatures.contains(HomeDomain.COMFORT)) {
                showComfortSensors();
                ((HomescopeApplication) app).getAutomationLoader().fetchComfortSensorList(10, 2, this, 9);
            }

            if (enabledFeatures.contains(HomeDomain.SECURITY)) {
                showSecurityState();
            }

            if (enabledFeatures.contains(HomeDomain.ALERT)) {
                requestAlerts();
            }
        }
    }

    @Override
    public String[] getPermissions() {
        return new String[] {"/tablet/home"};
    }
}
