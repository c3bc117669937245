/*
 * Runs the alert settings screen: it builds an AlertSettingsView and fills it from the home data,
 * the alarm settings and the sync flag, then turns each edit the user makes into a saved request.
 * Each phone, type or email edit edits the config from getSettingsCopy, tags it with a request
 * type and sends it through submitAlert with request code 0. The success and error callbacks then
 * clear the activity flag that submitAlert set, and an error also refills the view from the stored
 * values. Notifier change events refill the view too. onCreate must run before createContentView
 * or onChanged, because only onCreate assigns the three service fields.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AlarmSettingsManager;
import com.welvelia.android.homescope.command.ApiService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.view.screen2.AlertSettingsView;
import com.welvelia.android.homescope.view.screen.control.ViewListener;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class AlertSettingsController extends BaseScreen implements ExtendedObserver, ResponseCallback, ViewListener {

    private static final Logger logger = LoggerFactory.getLogger(AlertSettingsController.class);
    /**
     * These three services are assigned in onCreate and stay null until then.
     */
    private AlarmSettingsManager settingsRepository;
    private ApiService apiService;
    private SettingsStore notificationSettings;

    public AlertSettingsController(ActivityController activity, Bundle args) {
        super(activity, args);

        // Registered on construction. The registration lasts until onPageDestroyed removes it.
        Notifier.getInstance().registerObserver(this);
    }

    /**
     * Binds three sources in one call, so every refresh shows home data, alert config and push
     * state together.
     */
    private void bindAlerts(AlertSettingsView view) {
        view.bindAlert(apiService.getHomeData(), settingsRepository.getSettingsCopy(), notificationSettings.isSyncEnabled());
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String pageName, Bundle params) {
        // Every page name gets the OUTER layout.
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public void onChangedPair(final int resourceType, final int changeType, String... params) {

    }

    @Override
    public void onChanged(final int resourceType, String... params) {
        // Read before the switch even when no screen exists. Code 3 always rebinds. Codes 2 and 19
        // split on isHomescopeAccount, so for a given state only one of them rebinds.
        final StateFlags flags = apiService.getHomeData();
        switch (resourceType) {
            case 3:
                if (screen != null) {
                    bindAlerts((AlertSettingsView) screen);
                }
                break;
            case 2:
                if (screen != null && !flags.isHomescopeAccount()) {
                    bindAlerts((AlertSettingsView) screen);
                }
                break;
            case 19:
                if (screen != null && flags.isHomescopeAccount()) {
                    bindAlerts((AlertSettingsView) screen);
                }
                break;
            default:
                // Not managed
        }
    }

    @Override
    public void onCreate(Bundle params) {
        super.onCreate(params);
        // The app object is cast to HomescopeApplication; the getters below supply the services
        // that bindAlerts and the setters use.
        settingsRepository = ((HomescopeApplication) app).getAlarmSettingsManager();
        apiService = ((HomescopeApplication) app).getApiService();
        notificationSettings = ((HomescopeApplication) app).getSettingsStore();
    }

    @Override
    public void onViewSelected(View v) {
        // Clicks that arrive after onPageAction has cleared screen are ignored.
        if (screen != null) {
            switch (v.getId()) {
                // Tapping the field pushes its current text; setMsisdn1 sends a request only when
                // the text differs from the stored value.
                case R.id.msisdn_1:
                    setMsisdn1(((AlertSettingsView) screen).getMsisdn1());
                break;
                // The number is read first, so an unsaved edit to it is submitted before the type
                // change. Each setter sends its own request, and only when its value differs.
                case R.id.msisdn_type_1_sms:
                    setMsisdn1(((AlertSettingsView) screen).getMsisdn1());
                    setMsisdn1Type(AlertConfig.MsisdnType.SMS);
                break;
                case R.id.msisdn_type_1_mms:
                    setMsisdn1(((AlertSettingsView) screen).getMsisdn1());
                    setMsisdn1Type(AlertConfig.MsisdnType.MMS);
                    break;
                case R.id.msisdn_type_1_outcall:
                    setMsisdn1(((AlertSettingsView) screen).getMsisdn1());
                    setMsisdn1Type(AlertConfig.MsisdnType.OUTCALL);
                    break;
                case R.id.msisdn_2:
                    setMsisdn2(((AlertSettingsView) screen).getMsisdn2());
                break;
                case R.id.msisdn_type_2_sms:
                    setMsisdn2(((AlertSettingsView) screen).getMsisdn2());
                    setMsisdn2Type(AlertConfig.MsisdnType.SMS);
                break;
                case R.id.msisdn_type_2_mms:
                    setMsisdn2(((AlertSettingsView) screen).getMsisdn2());
                    setMsisdn2Type(AlertConfig.MsisdnType.MMS);
                    break;
                case R.id.msisdn_type_2_outcall:
                    setMsisdn2(((AlertSettingsView) screen).getMsisdn2());
                    setMsisdn2Type(AlertConfig.MsisdnType.OUTCALL);
                    break;
                case R.id.email_1:
                    setEmail1(((AlertSettingsView) screen).getEmail1());
                break;
                case R.id.email_2:
                    setEmail2(((AlertSettingsView) screen).getEmail2());
                break;
                // Push alerts go straight to the local SettingsStore rather than through
                // submitAlert, so no request or callback follows.
                case R.id.alert_push:
                    setAlertPushEnabled(((AlertSettingsView) screen).isPushEnabled());
                    break;
            }
        }
    }

    @Override
    public void onError(ServiceException e, Object... params) {
        // params[0] is the request code given as the last argument to submitRequest; the cast
        // unboxes it, so a missing or non-Integer code would throw.
        int requestCode= (int) params[0];
        if (e != null) {
            ((Domwatch) activity).showError(e);
        }
        // Only code 0 is sent by this screen. On failure the busy flag is cleared and the view, if
        // still built, is rebound from the store, so it no longer shows the rejected edit.
        switch (requestCode) {
            case 0:
                ((Domwatch) activity).setUnusedFlag(false);
                if (screen != null) {
                    ((AlertSettingsView) screen).bindAlert(apiService.getHomeData(), settingsRepository.getSettingsCopy(), notificationSettings.isSyncEnabled());
                }
                break;
        }
    }

    @Override
    public void onDetached(ViewProvider vpd) {
        // Detaching is routed through refreshView, which runs the base detach and then releases
        // the view.
        refreshView((AlertSettingsView) vpd);
    }

    /**
     * Reselecting the current type sends nothing. The enum is compared by identity, and only a
     * changed type produces a request tagged MSISDN1_TYPE_REQUEST.
     */
    public void setMsisdn1Type(AlertConfig.MsisdnType type) {
        AlertConfig config = settingsRepository.getSettingsCopy();
        if (type != config.getMsisdn1Type()) {
            config.setMsisdn1Type(type);
            config.setRequestType(AlertConfig.RequestType.MSISDN1_TYPE_REQUEST);
            submitAlert(config);
        }
    }

    /**
     * Sends the alert settings to be saved.
     * @param config The Alert config to be updated
     */
    public void submitAlert(AlertConfig config) {
        ((Domwatch) activity).setUnusedFlag(true);
        // 22 is the same value getTimeoutSeconds returns. This controller receives the callback,
        // and 0 comes back as params[0] in onSuccess and onError.
        settingsRepository.submitRequest(config, 22, this, 0);
    }

    public void refreshView(AlertSettingsView vpd) {
        // The base onDetached is reached only from here, because this class's onDetached override
        // delegates to this method.
        super.onDetached(vpd);
        vpd.release();
    }

    @Override
    public void onSuccess(Object data, Object... params) {
        // Success clears the flag but does not rebind, so the view keeps what the user entered.
        int requestCode = (int) params[0];
        switch (requestCode) {
            case 0 :
                ((Domwatch) activity).setUnusedFlag(false);
                break;
        }
    }

    @Override
    public void onPageAction(String pageAction) {
        super.onPageAction(pageAction);

        // Clearing screen makes the next createContentView build a new view instead of reusing
        // this one.
        screen = null;
    }

    public void setAlertPushEnabled(final boolean enabled) {
        // Unlike the other setters, this writes without comparing to the current value first.
        notificationSettings.setSyncEnabled(enabled);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/settings/alert"};
    }

    @Override
    public int getTitleRes(String name) {
        return R.string.settings_alerts_header;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String pageName, Bundle params) {
        return createContentView(inflater, container, pageName, params);
    }

    /**
     * Same rule as setMsisdn1Type for the second number: the request goes out only when the type
     * changes, tagged MSISDN2_TYPE_REQUEST.
     */
    public void setMsisdn2Type(AlertConfig.MsisdnType type) {
        AlertConfig config = settingsRepository.getSettingsCopy();
        if (type != config.getMsisdn2Type()) {
            config.setMsisdn2Type(type);
            config.setRequestType(AlertConfig.RequestType.MSISDN2_TYPE_REQUEST);
            submitAlert(config);
        }
    }

    public AlertSettingsView createContentView(LayoutInflater inflater, ViewGroup container, String pageName, Bundle params) {
        // The base build runs each time, even when an existing view is reused below.
        super.buildScreen(inflater, container, pageName, params);
        setFullscreen(false);

        // Only a new view gets a toolbar delegate, a title and this controller as its listener; a
        // reused view keeps the ones it already has.
        if (screen == null) {
            BaseToolbarManager vpd = obtainDelegate(pageName, params);
            screen = new AlertSettingsView(activity, inflater, container, vpd);
            vpd.setTitleRes(R.string.settings_alerts_header);
            ((AlertSettingsView) screen).setListener((ViewListener) this);
        }
        // Binding runs on every build, so a reused view also shows the current stored settings.
        bindAlerts((AlertSettingsView) screen);

        // The page view is logged on every build, including rebuilds of a reused view.
        AppReporter.logPageView(app, "settings_alerts", null);

        return (AlertSettingsView) screen;
    }

    @Override
    public void onPageDestroyed() {
        // The observer is removed before the base teardown, which ends the registration made in
        // the constructor.
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(String pageName) {
        return 22;
    }

    /**
     * TextUtils.equals counts two nulls as equal but null and "" as different. For example, a
     * stored null with an empty field gives false, so a request is still sent.
     */
    public void setMsisdn1(String msisdn) {
        AlertConfig config = settingsRepository.getSettingsCopy();
        if (!TextUtils.equals(msisdn, config.getMsisdn1())) {
            config.setMsisdn1(msisdn);
            config.setRequestType(AlertConfig.RequestType.MSISDN1_REQUEST);
            submitAlert(config);
        }
    }

    /**
     * Same rule for the second number: it is submitted only if it differs, tagged MSISDN2_REQUEST.
     */
    public void setMsisdn2(String msisdn) {
        AlertConfig config = settingsRepository.getSettingsCopy();
        if (!TextUtils.equals(msisdn, config.getMsisdn2())) {
            config.setMsisdn2(msisdn);
            config.setRequestType(AlertConfig.RequestType.MSISDN2_REQUEST);
            submitAlert(config);
        }
    }

    /**
     * Same rule for the first email, tagged EMAIL1_REQUEST; an unchanged value sends nothing.
     */
    public void setEmail1(String email) {
        AlertConfig config = settingsRepository.getSettingsCopy();
        if (!TextUtils.equals(email, config.getEmail1())) {
            config.setEmail1(email);
            config.setRequestType(AlertConfig.RequestType.EMAIL1_REQUEST);
            submitAlert(config);
        }
    }

    /**
     * Same rule for the second email, tagged EMAIL2_REQUEST.
     */
    public void setEmail2(String email) {
        AlertConfig config = settingsRepository.getSettingsCopy();
        if (!TextUtils.equals(email, config.getEmail2())) {
            config.setEmail2(email);
            config.setRequestType(AlertConfig.RequestType.EMAIL2_REQUEST);
            submitAlert(config);
        }
    }
}
