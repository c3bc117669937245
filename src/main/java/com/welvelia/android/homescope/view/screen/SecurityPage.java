/*
 * Runs the tablet security page, which shows the alarm mode, the alert list and, for non-homescope
 * accounts, the active sensors. From it the user can change the alarm mode, toggle planning, and
 * open or delete alerts. onCreate fetches the four services, then buildSecurityView creates the
 * view and dialogs, refreshes the status and queues the alert and sensor loads. The step number at
 * the end of each service request matches a case that onSuccess or onError switches on in args[0].
 * pendingPath, pendingAlertId and shortcutPending hold a requested alert detail until the alert
 * list has loaded.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.listeners.SwitchStateListener;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.command.AlarmSettingsManager;
import com.welvelia.android.homescope.command.AlertWebService;
import com.welvelia.android.homescope.command.ApiService;
import com.welvelia.android.homescope.command.AutomationLoader;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.ui.icons.SensorIcons;
import com.welvelia.android.homescope.view.list.AlertAdapter;
import com.welvelia.android.homescope.view.screen2.AlertScreen;
import com.welvelia.android.homescope.view.screen2.TabletSecurityView;
import com.welvelia.android.homescope.view.screen.control.GatewayListener;
import com.welvelia.android.homescope.view.widget.HomeViewDeleteDialog;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

/**
 * Acts as its own callback for service results, Notifier changes, alert clicks, gateway view
 * events and the back click of the alert detail view.
 */
public class SecurityPage extends BaseScreen implements ExtendedObserver, ResponseCallback,
        AlertAdapter.OnAlertClickListener, GatewayListener, AlertScreen.OnBackClickListener
{

    private static final Logger LOG = LoggerFactory.getLogger(SecurityPage.class);

    protected AlarmSettingsManager securityService;
    protected ApiService gatewayService;
    private AlertWebService alertService;
    private AutomationLoader sensorService;

    /**
     * All three dialogs are created together in buildSecurityView, and only when no screen exists
     * yet; they stay null before the first build.
     */
    protected SimpleProgressDialog loadingDialog = null;
    protected SimpleProgressDialog planningDialog = null;
    protected SimpleProgressDialog deleteDialog = null;

    private HomeViewDeleteDialog alertActionsDialog = null;

    /**
     * A path to open in the alert detail view once the alert list has loaded. It is set by
     * buildSecurityView and cleared when used.
     */
    private String pendingPath = null;
    /**
     * The id of the alert whose detail is open or requested; 0 means none. saveState persists it
     * only when non-zero.
     */
    private long pendingAlertId = 0L;
    /**
     * Allows the detail shortcut to open once per build. buildSecurityView sets it, and a direct
     * alert click or the first shortcut use clears it.
     */
    private boolean shortcutPending;

    public SecurityPage(ActivityController host, Bundle args)
    {
        super(host, args);
        // The page stays registered for change notifications from construction until onPageDestroyed
        // removes it.
        Notifier.getInstance().registerObserver(this);
    }

    /**
     * The positive button is rebound on every call so the listener captures this alertId.
     * deleteDialog only exists after buildSecurityView has run.
     */
    private void confirmDeleteAlert(final long alertId)
    {
        deleteDialog.setPositiveButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                AppReporter.logUserAction(app, "delete_alert_long", null);
                deleteAlert(alertId);
            }
        });
        deleteDialog.show();
    }

    /**
     * The view is updated with the alert id before the delete request is queued, so the list
     * changes without waiting for the service.
     */
    private void deleteAlert(long alertId)
    {
        ((TabletSecurityView)screen).refreshAlerts(alertId);
        // Step 1 is handled by onError case 1, which reloads the alerts after a failure; onSuccess
        // has no case for it.
        alertService.queueDeleteAlert(alertId, 6, 0, this, 1);
    }

    /**
     * Does nothing once onPageAction has nulled screen. Otherwise it builds an AlertDetailPanel on
     * "/domain/alert" and swaps its view into the security view's animator.
     */
    private void showAlertDetail(long alertId)
    {
        if (screen != null) {
            AppReporter.logUserAction(app, "show_alert_detail_shortcut", null);

            Bundle args = new Bundle();
            // "bki_ai" is the same key that buildSecurityView, restoreState and saveState use for
            // the alert id.
            args.putLong("bki_ai", alertId);

            AlertDetailPanel page = new AlertDetailPanel(host, args);
            ViewProvider v = page.createAlertView(LayoutInflater.from(activity), ((TabletSecurityView)screen).getAnimator(), "/domain/alert", args);
            // The detail panel gets this page as its parent, and this page implements
            // AlertScreen.OnBackClickListener.
            page.setParentPanel(this);
            ((TabletSecurityView)screen).swapView(v.getView());
        }
    }

    /**
     * Shows the nav through setNavVisible(true) while the request runs; onSuccess step 7 hides it
     * again. A failure has no onError case, so the nav stays visible.
     */
    private void applyPlanningMode(boolean planningEnabled)
    {
        setNavVisible(true);
        AlertConfig cfg = securityService.getSettingsCopy();
        cfg.setPlanning(planningEnabled);
        cfg.setRequestType(AlertConfig.RequestType.PLANNING_REQUEST_FROM_ALARM_MODE);
        // The request type tells the service that this planning change comes from an alarm mode
        // change.
        securityService.submitRequest(cfg, 8, this, 7);
    }

    /**
     * Skipped when there is no screen. The homescope account flag and the current alert settings
     * together decide what setSecurityMode shows.
     */
    private void refreshStatus()
    {
        if (screen != null) {
            AlertConfig alerts = securityService.getSettingsCopy();
            StateFlags flags = gatewayService.getHomeData();
            ((TabletSecurityView)screen).setSecurityMode(flags.isHomescopeAccount(), alerts);
        }
    }

    /**
     * Only the negative button is set here; confirmDeleteAlert rebinds the positive button for
     * each alert.
     */
    private void createDeleteDialog()
    {
        deleteDialog = new SimpleProgressDialog(activity);
        deleteDialog.setTitle(R.string.domain_alert_delete_confirm_title);
        deleteDialog.setMessage(R.string.domain_alert_delete_confirm_message);
        deleteDialog.setCancelable(false);
        deleteDialog.setNegativeButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * Background service calls
     */

    private void loadAlerts()
    {
        // Step 2 results reach onSuccess case 2, which fills or empties the list and then opens
        // any pending detail shortcut.
        alertService.queueCachedAlerts(6, 2, this, 2);
    }

    /**
     * Background service calls
     */

    private void loadSensors()
    {
        // Step 3 results reach onSuccess case 3, which filters the sensors by the current alarm
        // mode.
        sensorService.fetchAutomations(4, 2, this, 3);
    }


    /** ExtendedObserver */

    @Override
    public void onChangedPair(int changeType, int keyType, String... keyUids) {
        // ignore
    }

    @Override
    public void onChanged(int changeType, String... keyUids) {
        // Example: changeType 4 runs refreshStatus and then loadSensors; changeType 2 runs only
        // loadSensors; 8, 9 and 22 reload the alerts; any other value is ignored.
        switch (changeType) {
            case 4:
                refreshStatus();
                // falls through: the sensors are reloaded as well
            case 2:
                loadSensors();
                break;
            case 8:
            case 9:
            case 22:
                // Alerts are reloaded only while the view exists, because their result is applied
                // to screen.
                if (screen != null) {
                    loadAlerts();
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These services are fetched here, and buildSecurityView and refreshStatus depend on them,
        // so onCreate must run first.
        gatewayService = ((HomescopeApplication)app).getApiService();
        securityService = ((HomescopeApplication)app).getAlarmSettingsManager();
        alertService = ((HomescopeApplication)app).getAlertWebService();
        sensorService = ((HomescopeApplication)app).getAutomationLoader();
    }

    @Override
    public void onError(ServiceException rs, Object... args) {
        // Step 0 is an alarm mode change, step 1 an alert delete and step 2 the alert load.
        // Failures of other steps change nothing here.
        switch ((Integer) args[0]) {
            case 0:
                loadingDialog.hide();
                refreshStatus();
                // The loading dialog is hidden and the status is redrawn from the stored settings
                // on any failure, but the error is shown only for code -113.
                if (rs != null && rs.getCode() == -113) {
                    ((Domwatch)activity).showError(rs);
                }
                break;
            case 1:
                if (rs != null) {
                    ((Domwatch)activity).showError(rs);
                }
                // The list is reloaded because deleteAlert already updated the view before the
                // request failed.
                loadAlerts();
                break;
            case 2:
                if (rs != null) {
                    ((Domwatch)activity).showError(rs);
                }
                break;
        }
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        bindView((TabletSecurityView)delegate);
    }


    @Override
    public void onAddClicked() {
        // ignore
    }

    @Override
    public void onEditClicked() {
        // ignore
    }

    @Override
    public void onDeleteClicked() {
        // ignore
    }


    /** AlertAdapter.OnAlertClickListener */

    @Override
    public void onAlertClicked(Announcement alert, boolean deleteOption)
    {
        // With deleteOption, the pending id is cleared and an actions dialog offers delete, which
        // leads to the confirm dialog. Without it, the detail view opens at once.
        if (deleteOption) {
            pendingAlertId = 0L;
            alertActionsDialog = new HomeViewDeleteDialog(activity);
            alertActionsDialog.setTitle(R.string.activity_name);
            alertActionsDialog.setViewMessage(0, null);
            alertActionsDialog.setDeleteButton(R.string.domain_alert_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertActionsDialog.dismiss();
                    confirmDeleteAlert(alert.announcementId);
                }
            });
            alertActionsDialog.show();
        }
        else {
            // A direct click turns off the shortcut, so a later alert load in onSuccess does not
            // reopen a detail view.
            shortcutPending = false;
            pendingAlertId = alert.announcementId;

            showAlertDetail(alert.announcementId);
        }
    }


    /** GatewayListener */

    @Override
    public void onAlarmModeSelected(AlertConfig.AlarmMode newAlarmMode)
    {
        AlertConfig cfg = securityService.getSettingsCopy();
        // Choosing the mode that is already set sends no request and shows no dialog.
        if (newAlarmMode != cfg.getAlarmMode()) {
            loadingDialog.setMessage(R.string.update_in_progress);
            loadingDialog.show();
            cfg.setAlarmMode(newAlarmMode);
            cfg.setRequestType(AlertConfig.RequestType.ALARM_MODE_REQUEST);
            // Step 0 results reach onSuccess case 0, which may offer a planning change, and
            // onError case 0, which restores the status.
            securityService.submitRequest(cfg, 8, this, 0);
        }
    }


    public void bindView(TabletSecurityView vw)
    {
        super.onDetached(vw);
        vw.release();
    }

    @Override
    public void onSuccess(Object result, Object... args) {

        // Results that arrive after onPageAction has nulled screen are dropped, because every case
        // updates the view.
        int step = (Integer) args[0];
        if (screen != null) {
            switch (step) {
                case 3:
                    // Sensors are filtered against the current alarm mode from the settings, not
                    // against the mode the request was made with.
                    List<Device2> sensors = SensorIcons.filterVisibleSensors(securityService.getSettingsCopy().getAlarmMode(), Device2.castList(result));
                    ((TabletSecurityView)screen).setActiveSensors(sensors);
                    break;
                case 2:
                    List<Announcement> alerts = Announcement.castToList(result);
                    if (alerts != null && alerts.size() > 0) {
                        ((TabletSecurityView)screen).setAlerts(alerts);
                    }
                    else {
                        ((TabletSecurityView)screen).showNoAlerts();
                    }
                    // The path shortcut comes before the id shortcut, and both clear
                    // shortcutPending, so at most one detail view opens per build. Example: a
                    // build with path "/alert" opens a detail view for "/alert" on the first alert
                    // load, and later loads open nothing.
                    if (pendingPath != null && shortcutPending) {
                        shortcutPending = false;
                        String path = pendingPath;
                        pendingPath = null;

                        AppReporter.logUserAction(app, "show_alert_detail_shortcut", null);

                        AlertDetailPanel page = new AlertDetailPanel(host, null);
                        ViewProvider v = page.createAlertView(LayoutInflater.from(activity), ((TabletSecurityView)screen).getAnimator(), path, null);
                        page.setParentPanel(this);
                        ((TabletSecurityView)screen).swapView(v.getView());
                    }
                    // Reached only when no pendingPath shortcut has run, for example when
                    // restoreState set pendingAlertId after buildSecurityView reset it.
                    if (pendingAlertId != 0L && shortcutPending) {
                        shortcutPending = false;
                        showAlertDetail(pendingAlertId);
                    }
                    break;
                case 7:
                    setNavVisible(false);
                    break;
                case 0:
                    SwitchStateListener.SwitchState state = (SwitchStateListener.SwitchState) result;
                    loadingDialog.hide();
                    // The result of an alarm mode change is a switch state. TURN_OFF asks to turn
                    // planning off and TURN_ON asks to turn it on; any other state only hides the
                    // loading dialog.
                    if (state == SwitchStateListener.SwitchState.TURN_OFF) {
                        confirmPlanning(false);
                    }
                    else if (state == SwitchStateListener.SwitchState.TURN_ON) {
                        confirmPlanning(true);
                    }
                    break;
            }
        }
    }


    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Dropping screen makes the next buildSecurityView create a new view and new dialogs, and
        // it makes later service results and shortcuts skip their view updates.
        screen = null;
    }


    @Override
    public boolean isTablet() {
        return true;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args)
    {
        return buildSecurityView(inflater, parent, path, args);
    }


    @Override
    public void restoreState(Bundle savedState)
    {
        super.restoreState(savedState);
        // Reads back the id that saveState wrote; a missing key gives 0.
        pendingAlertId = savedState.getLong("bki_ai", 0L);
    }


    protected void setNavVisible(boolean visible)
    {
        ((Domwatch)activity).setUnusedFlag(visible);
    }

    public TabletSecurityView buildSecurityView(LayoutInflater inflater, ViewGroup parent, String path, Bundle savedState)
    {
        super.buildScreen(inflater, parent, path, savedState);

        // The pending id is reset on each build, so only restoreState, a click or the saved bundle
        // can set a detail request afterwards.
        pendingAlertId = 0L;
        shortcutPending = true;

        setFullscreen(false);

        // The view and dialogs are created once per screen lifetime; rebuilding with an existing
        // screen reuses them.
        if (screen == null) {
            screen = new TabletSecurityView(activity, inflater, parent);

            createLoadingDialog();
            createPlanningDialog();
            createDeleteDialog();
        }

        ((TabletSecurityView)screen).setAlertListener(this);

        // Any other path is treated as a deep link. The navigation stack becomes "/tablet/home"
        // then "/tablet/security", and the path is kept in pendingPath for the alert-load
        // shortcut.
        if (!"/tablet/security".equals(path)) {
            NavigationStack stack = app.getNavigationStack();
            if (stack != null) {
                stack.clear();
                stack.push("/tablet/home", null);
                stack.push("/tablet/security", savedState);
            }
            pendingPath = path;

            ((Domwatch)activity).getViewModel().selectSection(HomeDomain.SECURITY);
        }
        else if (savedState != null) {
            long alertId = savedState.getLong("bki_ai");
            // Example: a saved bundle holding "bki_ai" 42 sets pendingPath to the path
            // AlertDetailPanel.buildAlertPath builds for 42; an id of 0 sets no path.
            pendingPath = (alertId != 0L) ? AlertDetailPanel.buildAlertPath(alertId) : null;
        }

        ((TabletSecurityView)screen).setListener((GatewayListener) this);
        refreshStatus();
        loadAlerts();

        StateFlags flags = gatewayService.getHomeData();
        // The active sensors list is shown and loaded only for non-homescope accounts.
        if (!flags.isHomescopeAccount()) {
            ((TabletSecurityView)screen).setActiveSensorsVisible(true);
            loadSensors();
        }
        else {
            ((TabletSecurityView)screen).setActiveSensorsVisible(false);
        }

        return (TabletSecurityView)screen;
    }


    @Override
    public void onPageDestroyed() {
        // The loading dialog is dismissed even when it is not showing, while the other two are
        // dismissed only if visible; any of them is null when no view was ever built.
        Notifier.getInstance().removeObserver(this);
        if(planningDialog != null && planningDialog.isShowing()) {
            planningDialog.dismiss();
        }
        if(deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onPageDestroyed();
    }


    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);

        // The pending id is written under the key that buildSecurityView reads back.
        if (pendingAlertId != 0L) {
            outState.putLong("bki_ai", pendingAlertId);
        }
    }

    @Override
    public int getTimeoutSeconds(String path) {
        return 8;
    }


    @Override
    public void onBackClick() {
        // Clearing the id means saveState no longer stores it, so a later restore does not reopen
        // the closed detail.
        pendingAlertId = 0L;
        if (screen != null) {
            ((TabletSecurityView)screen).showAlertsGroup();
        }
    }

    @Override
    public String[] getPermissions() {
        return new String[] {
            "/tablet/security",
            "/alert",
        };
    }


    /**
     * The positive button is rebound on each call, so it applies the mode chosen this time. The
     * request is sent only if the user confirms.
     */
    protected void confirmPlanning(final boolean enableOnSuccess)
    {
        planningDialog.setMessage(enableOnSuccess ? R.string.domain_security_planning_dialog_activate
                : R.string.domain_security_planning_dialog_deactivate);
        planningDialog.setPositiveButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planningDialog.dismiss();
                applyPlanningMode(enableOnSuccess);
            }
        });
        planningDialog.show();
    }


    /**
     * The progress indicator is turned on once here, and onAlarmModeSelected only changes the
     * message before showing the dialog.
     */
    protected void createLoadingDialog()
    {
        loadingDialog = new SimpleProgressDialog(activity);
        loadingDialog.setTitle(R.string.activity_name);
        loadingDialog.setCancelable(false);
        loadingDialog.showProgress();
    }

    protected void createPlanningDialog()
    {
        planningDialog = new SimpleProgressDialog(activity);
        planningDialog.setTitle(R.string.domain_security_planning_dialog_header);
        planningDialog.setCancelable(false);
        planningDialog.setNegativeButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planningDialog.dismiss();
            }
        });
    }

}
