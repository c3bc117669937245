/*
 * Lists the system's sensors. Each build reuses or creates a SystemScreen, requests the automation
 * list under tag 0, and hands the result to the screen as Device2 items. Tapping an item navigates
 * to the sensor detail page with its id. Notifier change codes 2 and 4 trigger the same reload
 * while a screen exists. The loader is fetched in onCreate, so onCreate must run before any
 * reload.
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
import com.welvelia.android.homescope.command.AutomationLoader;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.view.screen2.SystemScreen;
import com.welvelia.android.homescope.view.widget.SensorListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SensorsPage extends BaseScreen implements ExtendedObserver, ResponseCallback {
    private static final Logger log = LoggerFactory.getLogger(SensorsPage.class);

    /**
     * Set in onCreate and used by every reload; it is null before onCreate runs.
     */
    private AutomationLoader sensorStore;

    public SensorsPage(ActivityController activity, Bundle params) {
        super(activity, params);
        // Registration lasts from construction until onPageDestroyed removes it.
        Notifier.getInstance().registerObserver(this);
    }

    @Override
    public void onChangedPair(int change, int action, String... params) {}

    @Override
    public void onChanged(int change, String... params) {
        // Codes 2 and 4 share one reload. With no screen the event is dropped, since the next
        // build requests the list anyway.
        switch (change) {
            case 2:
            case 4:
                if (screen != null) {
                    requestSensorRefresh();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorStore = ((HomescopeApplication) this.app).getAutomationLoader();
        ((HomescopeApplication) this.app).getAlarmSettingsManager();
    }

    private void requestSensorRefresh() {
        // Uses a 4-second timeout, matching getTimeoutSeconds, and tag 0, which onSuccess turns
        // into the device list.
        sensorStore.fetchAutomationList(4, 2, this, 0);
    }

    @Override
    public void onError(final ServiceException e, final Object... params) {
        int action = (Integer) params[0];
        if (screen != null) {
            switch (action) {
            }
        }
    }

    @Override
    public void onDetached(ViewProvider provider) {
        attachView((SystemScreen) provider);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/domain/system/sensors"};
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        screen = null;
    }

    @Override
    public int getTimeoutSeconds(String action) {
        return 4;
    }

    @Override
    public int getTitleRes(String action) {
        return R.string.domain_system_sensors_title_action_bar;
    }

    @Override
    public void onSuccess(final Object result, final Object... params) {
        int action = (Integer) params[0];
        // With no screen the result is dropped; tags other than 0 are ignored.
        if (screen != null) {
            switch (action) {
                case 0:
                    ((SystemScreen) screen).setDevices(Device2.castList(result));
                    break;
            }
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String action, Bundle params) {
        return createSystemView(inflater, parent, action, params);
    }

    public SystemScreen createSystemView(LayoutInflater inflater, ViewGroup parent, String action, Bundle params) {
        super.buildScreen(inflater, parent, action, params);
        setFullscreen(false);
        if (screen == null) {
            screen = new SystemScreen(this.activity, inflater, parent);
            ((SystemScreen) screen).setListener(new SensorListView.OnSensorItemClickListener() {
                @Override
                public void onSensorItemClick(Device2 item) {
                    // Null items are ignored. Otherwise the item's deviceId goes to the detail
                    // page under the key "sensor_id".
                    if (item != null) {
                        Bundle params = new Bundle();
                        params.putInt("sensor_id", item.deviceId);
                        getNavigator().navigate("/sensor/detail", params);
                    }
                }
            });
        }
        // Runs on every build, including reuse of an existing screen, so each visit requests fresh
        // data and logs a page view.
        requestSensorRefresh();
        AppReporter.logPageView(this.app, "system_details", null);
        return (SystemScreen) this.screen;
    }

    public void attachView(SystemScreen view) {
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onPageDestroyed() {
        // Ends the registration made in the constructor before the base teardown.
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }
}
