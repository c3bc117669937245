/*
 * Shows the security settings: a planning toggle, a link to the planning page, and a list of
 * detectors whose usage mode can be changed. The view is bound from home data and a copy of the
 * alert settings. For accounts that are not homescope ones, the detector list is also fetched
 * under tag 0. Detector mode changes wait in pendingPlannings and are sent as one batch 1.5
 * seconds after the last change, or when the page action runs. Waiting modes are laid over any
 * detector list that arrives in the meantime. Requests use tags 0 (detector list), 1 (batch save)
 * and 2 (planning toggle), and Notifier events 2 and 19 rebind the view depending on the account
 * type.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AlarmSettingsManager;
import com.welvelia.android.homescope.command.ApiService;
import com.welvelia.android.homescope.command.AutomationLoader;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.DetectorUsage;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.view.screen2.SecuritySettingsView;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SecuritySettingsFragment extends BaseScreen implements View.OnClickListener, ExtendedObserver, ResponseCallback, SecuritySettingsView.SensorActivationListener {

    private final static Logger LOG = LoggerFactory.getLogger(SecuritySettingsFragment.class);

    private AlarmSettingsManager securityRepository;
    private ApiService apiService;
    private AutomationLoader deviceRepository;

    /**
     * Detectors whose mode has changed but is not yet sent, at most one entry per detector as
     * matched by indexOf; access is synchronized on the list itself.
     */
    private final List<Device2> pendingPlannings = new ArrayList<>();

    /**
     * One shared instance, so removeCallbacks can cancel the flush posted earlier before a new one
     * is posted.
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            flushPendingPlannings();
        }
    };

    /**
     * The observer is registered here and removed in onPageDestroyed.
     */
    public SecuritySettingsFragment(final ActivityController activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        Notifier.getInstance().registerObserver(this);
    }

    /**
     * Unless the account is a homescope one, the detector list is fetched again (command 0).
     */
    private void bindSecurityState(final SecuritySettingsView view) {
        final StateFlags state = apiService.getHomeData();
        final AlertConfig settings = securityRepository.getSettingsCopy();
        view.bindSecurity(state, settings);
        if (!state.isHomescopeAccount()) {
            requestSecurityUpdate();
        }
    }

    private void requestSecurityUpdate() {
        // The tag 0 result reaches onSuccess, where waiting modes are laid over the fetched list.
        deviceRepository.fetchAutomations(4, 2, this, 0);
    }

    private void flushPendingPlannings() {
        // The queue is copied and cleared under the lock, and the request is sent outside it, so
        // changes made during the send start a new batch.
        final List<Device2> scheduledPlannings = new ArrayList<>();
        synchronized (pendingPlannings) {
            scheduledPlannings.addAll(pendingPlannings);
            pendingPlannings.clear();
        }

        // An empty queue sends nothing; for example, when the delayed flush runs after
        // onPageAction has already flushed.
        if (!scheduledPlannings.isEmpty()) {
            ((Domwatch) activity).setUnusedFlag(true);
            ((HomescopeApplication) app).getAutomationLoader().saveAlarmSettingsAsync(scheduledPlannings, 22, 0, this, 1);
        }
    }

    // __________________________________________________________________________
    //
    // Page initialization
    // __________________________________________________________________________

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The build and the callbacks use these services, so onCreate must run before
        // createSecurityView.
        deviceRepository = ((HomescopeApplication) app).getAutomationLoader();
        securityRepository = ((HomescopeApplication) app).getAlarmSettingsManager();
        apiService = ((HomescopeApplication) app).getApiService();
    }

    @Override
    public void onDetached(final ViewProvider delegate) {
        // Goes through bindView, which runs the base detach before releasing the view.
        bindView((SecuritySettingsView) delegate);
    }

    public void bindView(final SecuritySettingsView view) {
        super.onDetached(view);
        view.release();
    }

    // __________________________________________________________________________
    //
    // Screen creation
    // __________________________________________________________________________

    @Override
    public ViewProvider buildScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle params) {
        return createSecurityView(inflater, parent, path, params);
    }

    public SecuritySettingsView createSecurityView(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle params) {
        super.buildScreen(inflater, parent, path, params);

        setFullscreen(false);

        // The view and its listeners are built only while screen is null, but bindSecurityState
        // runs on every build, so each build shows fresh state.
        if (screen == null) {
            final BaseToolbarManager tm = obtainDelegate(path, params);
            screen = new SecuritySettingsView(activity, inflater, parent, tm);
            tm.setTitleRes(R.string.settings_security_header);
            ((SecuritySettingsView) screen).setClickListener(this);
            ((SecuritySettingsView) screen).setListener((SecuritySettingsView.SensorActivationListener) this);
        }

        bindSecurityState((SecuritySettingsView) screen);

        AppReporter.logPageView(app, "settings_security", null);

        return (SecuritySettingsView) screen;
    }

    @Override
    public int getTimeoutSeconds(final String path) {
        // Returns 22, the same number passed as the first argument of the batch save and planning
        // requests.
        return 22;
    }

    @Override
    public int getTitleRes(final String path) {
        return R.string.settings_security_header;
    }

    @Override
    public PageHost.PageLayout getLayoutFor(final String path, final Bundle params) {
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public String[] getPermissions() {
        return new String[] { "/settings/security" };
    }

    // __________________________________________________________________________
    //
    // Screen callbacks
    // __________________________________________________________________________

    @Override
    public void onPageAction(final String path) {
        super.onPageAction(path);

        // Waiting detector changes are sent now, instead of waiting for the delayed flush, and
        // before screen is cleared.
        flushPendingPlannings();

        // With screen null, both callbacks skip all handling, and mode changes are queued without
        // a flush being scheduled.
        screen = null;
    }

    @Override
    public void onPageDestroyed() {
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }
    // __________________________________________________________________________
    //
    // Event callbacks
    // __________________________________________________________________________

    public void setPlanningEnabled(final boolean enable) {
        // Works on a copy of the settings. Nothing is sent when the wanted state already holds,
        // for example enabling while planning is already on.
        final AlertConfig settings = securityRepository.getSettingsCopy();
        if (settings.isPlanning() != enable) {
            settings.setPlanning(enable);
            settings.setRequestType(AlertConfig.RequestType.PLANNING_REQUEST);
            ((Domwatch) activity).setUnusedFlag(true);
            // On a tag 2 error, the view is rebound from the repository's current settings copy.
            securityRepository.submitRequest(settings, 22, this, 2);
        }
    }

    @Override
    public void onSuccess(final Object response, final Object... source) {
        final Integer id = (Integer) source[0];
        // Results that arrive after screen is cleared are ignored, including the flag reset for
        // tags 1 and 2.
        if (null != screen) {

            switch (id) {
                case 0: {
                    final SecuritySettingsView view = (SecuritySettingsView) screen;
                    List<Device2> detectors = Device2.castList(response);
                    // The local copy hides the field of the same name, so the lock is held only
                    // while copying.
                    final List<Device2> pendingPlannings = new ArrayList<>();
                    synchronized (this.pendingPlannings) {
                        pendingPlannings.addAll(this.pendingPlannings);
                    }
                    if (detectors != null) {
                        for (Device2 plannedDetector : pendingPlannings) {
                            // indexOf matches a waiting detector to its entry in the new list
                            // through Device2 equality.
                            final int index = detectors.indexOf(plannedDetector);
                            if (index != -1) {
                                // A waiting unsent mode replaces the mode from the fetched list,
                                // so the view keeps showing the user's choice until the batch is
                                // sent.
                                detectors.get(index).setMode(plannedDetector.getMode());
                            }
                        }
                    }
                    view.setSensors(detectors);
                    break;
                }
                case 1:
                case 2: {
                    ((Domwatch) activity).setUnusedFlag(false);
                    break;
                }
            }
        }
    }

    @Override
    public void onError(final ServiceException error, final Object... source) {
        final Integer id = (Integer) source[0];
        if (null != screen) {
            if (error != null) {
                ((Domwatch) activity).showError(error);
            }
            switch (id) {
                case 1: {
                    ((Domwatch) activity).setUnusedFlag(false);
                    // After a failed batch save, the detector list is fetched again; the failed
                    // changes were already removed from the queue by the flush.
                    requestSecurityUpdate();
                    break;
                }
                case 2: {
                    ((Domwatch) activity).setUnusedFlag(false);
                    ((SecuritySettingsView) screen).bindSecurity(apiService.getHomeData(), securityRepository.getSettingsCopy());
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.activate_planning: {
                // The checkbox state after the click is taken as the wanted planning state.
                final boolean enable = ((CheckBox)v).isChecked();
                setPlanningEnabled(enable);
                break;
            }
            case R.id.see_planning: {
                // Opens the planning URL on the "/web" path, passing the security header string
                // resource under "ab".
                final String url = securityRepository.getSettingsCopy().getPlanningUrl();
                final Bundle params = new Bundle();
                params.putString("url", url);
                params.putInt("ab", R.string.settings_security_header);
                getNavigator().navigate("/web", params);
                break;
            }
        }
    }

    @Override
    public void onChanged(final int id, final String... names) {
        final StateFlags state = apiService.getHomeData();
        switch (id) {
            // Event 2 rebinds only for non-homescope accounts, and event 19 only for homescope ones.
            case 2:
                if (screen != null && !state.isHomescopeAccount()) {
                    bindSecurityState((SecuritySettingsView) screen);
                }
                break;
            case 19:
                if (screen != null && state.isHomescopeAccount()) {
                    bindSecurityState((SecuritySettingsView) screen);
                }
                break;
        }
    }

    @Override
    public void onChangedPair(final int id1, final int id2, final String... names) {
        // unused
    }

    @Override
    public void onSensorActivationChanged(final Device2 sensor, final DetectorUsage mode) {
        // Choosing the sensor's current mode does nothing.
        if (mode != sensor.getMode()) {
            synchronized (pendingPlannings) {
                final int index = pendingPlannings.indexOf(sensor);
                final Device2 plannedDetector;
                // A detector already in the queue is updated in place, so the batch keeps one
                // entry per detector with its latest mode. Otherwise the sensor object itself is
                // queued and its mode is set directly.
                if (index != -1) {
                    plannedDetector = pendingPlannings.get(index);
                }
                else {
                    plannedDetector = sensor;
                    pendingPlannings.add(plannedDetector);
                }
                plannedDetector.setMode(mode);
            }
            // With no screen there is no view to post on; the change stays queued until the next
            // flush.
            if (screen != null) {
                // Batch quick successive changes into one request
                final View root = ((SecuritySettingsView) screen).getView();
                root.removeCallbacks(flushRunnable);
                // Each change restarts the 1500 ms wait; for example, changes at 0 ms and 1000 ms
                // send one batch at 2500 ms.
                root.postDelayed(flushRunnable, 1500L);
            }
        }
    }

}
