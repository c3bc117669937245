/*
 * Shows the security sensors relevant to the current alarm mode. Each build asks the automation
 * loader for devices, tagged 0, and notifier events 2 and 4 repeat that request while a screen is
 * held. On success the current alarm mode is read from a copy of the alarm settings, and
 * SensorIcons filters the devices against it before they reach the SecurityScreen. Errors are
 * received but nothing is shown for them. The observer is registered in the constructor and
 * removed in onPageDestroyed.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AlarmSettingsManager;
import com.welvelia.android.homescope.command.AutomationLoader;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.ui.icons.SensorIcons;
import com.welvelia.android.homescope.view.screen2.SecurityScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Acts as page controller, notifier observer and service callback, and shares the screen field
 * with the base class.
 */
public class SecuritySensorsFragment extends BaseScreen implements ExtendedObserver, ResponseCallback {

    private static final Logger LOG = LoggerFactory.getLogger(SecuritySensorsFragment.class);

    /**
     * Set in onCreate, so requestSensors relies on onCreate having run first.
     */
    private AutomationLoader sensorService;
    private AlarmSettingsManager securityService;

    /**
     * Constructeur
     *
     * @param controller Reference a l'activite pour les transitions ente pages
     * @param args       Arguments optionnels
     */
    public SecuritySensorsFragment(ActivityController controller, Bundle args) {
        // Registering happens before onCreate, so an event could arrive early, but it only
        // triggers a request once screen is set.
        super(controller, args);

        // Registered once here and removed in onPageDestroyed; nothing registers it again.
        Notifier.getInstance().registerObserver(this);
    }

    /**
     * Every sensor load, whether from a build or a notifier event, goes through this one request.
     */
    private void requestSensors() {
        // The 0 in the array comes back as params[0] and is handled by onSuccess case 0.
        sensorService.fetchAutomations(4, 2, this, 0);
    }

    /**********************************************************
     * Event receivers
     **********************************************************/

    @Override
    public void onChangedPair(int requestCode, int progress, String... params) {

    }

    @Override
    public void onChanged(int responseType, String... params) {
        // Events 2 and 4 reload the sensors, and every other event code is ignored.
        switch (responseType) {
            case 2:
            case 4:
                // Rechargement des donnees destinees a l'ecran si necessaire
                if (screen != null) {
                    requestSensors();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Both services come from the application object, which must be a HomescopeApplication.
        sensorService = ((HomescopeApplication) app).getAutomationLoader();
        // securityService is only read for its alarm mode when sensors arrive.
        securityService = ((HomescopeApplication) app).getAlarmSettingsManager();
    }

    @Override
    public void onError(ServiceException ex, Object... params) {
        // params[0] must be an Integer even though no tag is handled, because the cast runs before
        // the switch.
        final int responseType = (Integer) params[0];

        // Filtrage des evenement UI uniquement si la page est visible
        if (screen != null) {
            // The switch has only a default branch, so every error is dropped without any UI
            // change.
            switch (responseType) {
                default:
                    break;
            }
        }
    }

    @Override
    public void onDetached(ViewProvider provider) {
        // Detaching goes through bindListView, which detaches and then releases the view.
        bindListView((SecurityScreen) provider);
    }

    /**********************************************************
     * Gestion de l'affichage
     **********************************************************/

    public void bindListView(SecurityScreen listView) {
        // The base detach runs before the list view is released.
        super.onDetached(listView);
        listView.release();
    }

    @Override
    public void onSuccess(Object result, Object... params) {
        // Notre ecran est-il visible ?
        final int responseType = (Integer) params[0];
        // Results that arrive after onPageAction has cleared screen are dropped.
        if (screen != null) {
            switch (responseType) {
                // Traitement de la resultat du chargement des donnees
                case 0:
                    // The mode is read when the devices arrive, not when they were requested, so a
                    // mode change in between is reflected in the filtering.
                    AlertConfig.AlarmMode alarmMode = securityService.getSettingsCopy().getAlarmMode();
                    ((SecurityScreen) screen).setSensors(SensorIcons.filterVisibleSensors(alarmMode, Device2.castList(result)));
                    break;
            }
        }
    }


    /**********************************************************
     * Cycle de vie d'une vue
     **********************************************************/

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing screen stops callbacks and notifier reloads from touching the UI until the next
        // build.
        screen = null;
    }

    @Override
    public int getTitleRes(String action) {
        return R.string.domain_system_security_title_action_bar;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        return createListView(inflater, container, action, params);
    }

    public SecurityScreen createListView(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        // The base setup runs before the screen is created or reused.
        super.buildScreen(inflater, container, action, params);

        // Initialization
        setFullscreen(false);

        // Obtention des donnees et creation de la liste
        if (screen == null) {
            // A reused screen keeps showing its previous sensors until the new request answers.
            screen = new SecurityScreen(activity, inflater, container);
        }
        // Chargement des capteurs

        requestSensors();
        // Logged on every build, next to the request that is sent on every build.
        AppReporter.logPageView(app, "security_active_sensors", null);
        return (SecurityScreen) screen;
    }

    @Override
    public void onPageDestroyed() {
        // Suppression de l'ecouteur
        Notifier.getInstance().removeObserver(this);
        // The observer is removed before the base teardown runs.
        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(String action) {
        // Returns 8 whatever the action.
        return 8;
    }

    @Override
    public String[] getPermissions() {
        // A single permission path covers every action of this page.
        return new String[]{
                "/domain/security/active_sensors"
        };
    }
}
