/*
 * Presenter base class for the home screen, which turns Notifier change events into asynchronous
 * service requests and draws the results on the attached HomeScreen. Each request passes a number
 * right after this, and that number appears as a case in onSuccess or onError; the callbacks
 * switch on state[0], cache lists in the fields and redraw sections. Services are fetched in
 * onCreate and dialogs are built by the create methods, and both must exist before the callbacks
 * that use them run. Most drawing checks for a null screen, and onPageAction sets screen to null.
 * While cameras are cached, a Timer queues a snapshot request per camera every 30 seconds; pausing
 * the page stops it and resuming restarts it.
 */
package com.welvelia.android.homescope.view.screen;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AlarmSettingsManager;
import com.welvelia.android.homescope.command.AlertWebService;
import com.welvelia.android.homescope.command.ApiService;
import com.welvelia.android.homescope.command.HomeService;
import com.welvelia.android.homescope.command.HomescopeCommandService;
import com.welvelia.android.homescope.command.LogCommands;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.command.ShutterCommand;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.ui.icons.SensorIcons;
import com.welvelia.android.homescope.listeners.SwitchStateListener;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.model.SensorValueType;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.view.screen2.DomainSlideView;
import com.welvelia.android.homescope.view.screen2.HomeScreen;
import com.welvelia.android.homescope.view.screen.control.DeviceListener;
import com.welvelia.android.homescope.view.screen.control.GatewayListener;
import com.welvelia.android.homescope.view.widget.AutomationSensorItemView;
import com.welvelia.android.homescope.view.widget.ComfortSensorItemView;
import com.welvelia.android.homescope.view.widget.TabletMenuWall;
import com.welvelia.android.theme.helper.ThemeUtils;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pt.meo.android.smarthome.R;

/**
 * Lead presenter for the home screen
 */
public abstract class HomescopeBasePresenter<Screen extends HomeScreen>
        extends BaseScreen
        implements
            ExtendedObserver,
            ResponseCallback,
            GatewayListener,
            DeviceListener,
            DomainSlideView.OnScenarioListener,
            AutomationSensorItemView.SensorActionListener,
            ComfortSensorItemView.OnSensorClickListener {

    private final static Logger LOG = LoggerFactory.getLogger(HomescopeBasePresenter.class);

    /**
     * Comparison helper class to ensure we always get the same display order.
     */
    protected static final Comparator<Camera2> itemComparator = new Comparator<Camera2>() {

        // Orders cameras by cameraId, then puts a day-alarm camera before one that is not, then by
        // title. It returns 0 only when all three match, which the camera-list success uses to
        // detect an unchanged list.
        @Override
        public int compare(Camera2 object1, Camera2 object2) {
            if (object1.cameraId != object2.cameraId) {
                // The lower cameraId sorts first. For ids 3 and 7 the result is -4.
                return (int) (object1.cameraId - object2.cameraId);
            } else if (object1.isDayAlarm() != object2.isDayAlarm()) {
                // For equal ids where only the first camera is a day alarm, the result is -1.
                return (object1.isDayAlarm() ? -1 : 1);
            }
            String label1 = object1.getTitle();
            String label2 = object2.getTitle();
            // Two null titles tie at 0, and a null title sorts before any non-null one.
            if (label1 == null) {
                return label2 == null ? 0 : -1;
            }
            return label2 == null ? 1 : label1.compareTo(label2);
        }
    };

    /**
     * List of cameras associated with the application.
     */
    private List<Camera2> cameras;

    /**
     * List of devices associated with the application.
     */
    private List<Device> devices;

    /**
     * ambiances
     */
    private List<Ambiance> ambiances;

    /**
     * Scenarios for the automation section.
     */
    private List<Scenario> scenarios;

    /**
     * List of home sensors for comfort section.
     */
    private List<Station> comfortSensors;

    /**
     * loadingDialog covers the alarm-mode update, loginDialog shows login progress with a cancel
     * button, and planningDialog asks whether to change planning after an alarm-mode change.
     */
    private SimpleProgressDialog loadingDialog = null;
    private SimpleProgressDialog loginDialog = null;
    private SimpleProgressDialog planningDialog = null;

    /**
     * The pending device for action
     */
    protected Device2 pendingItem = null;

    // Cached managers/providers for views
    protected ApiService statusProvider;
    /**
     * These, together with statusProvider, are assigned in onCreate from the application and are
     * null until it runs.
     */
    protected AlarmSettingsManager alarmModeManager;
    protected HomeService recordingManager;
    protected AlertWebService alertManager;
    protected HomescopeCommandService cameraLoader;
    protected LogCommands historyManager;
    protected SettingsStore settingsStore;

    /**
     * restoreViewState fills this from the saved key "ddd" only while it is still null, so a value
     * already set wins over the saved one.
     */
    protected HomeDomain selectedFeature;
    // Periodic camera snapshot refresh
    Timer refreshTimer;
    /**
     * Replaced each time startRefreshTimer builds a new timer. Cancelling refreshTimer stops it,
     * and cancelRefreshTimer clears only the timer field.
     */
    TimerTask refreshTask;


    /**
     * Registration happens at construction, and onPageDestroyed removes this observer.
     */
    public HomescopeBasePresenter(ActivityController owner,
                                  Bundle data) {
        super(owner, data);
        // Register with the local notifier for change events
        final Notifier notifier = Notifier.getInstance();
        notifier.registerObserver(this);
    }

    /**
     * Sends a planning request for the alarm mode
     */
    private void sendPlanningRequest(final boolean shouldActivate) {
        // Edits a copy of the alarm settings, then submits it with planning on or off under
        // request code 7. That success only clears the loading flag.
        setLoading(true);
        final AlertConfig alarmMode = this.alarmModeManager.getSettingsCopy();
        alarmMode.setPlanning(shouldActivate);
        alarmMode.setRequestType(AlertConfig.RequestType.PLANNING_REQUEST_FROM_ALARM_MODE);
        this.alarmModeManager.submitRequest(alarmMode, 8, this, 7);
    }

    /**
     * Returns the pending item's deviceId and clears pendingItem, so a second call returns
     * Integer.MIN_VALUE. MIN_VALUE is also the result when nothing is pending, and it is the value
     * the success handler passes to loadDevices for no selection.
     */
    protected int consumePendingId() {
        int deviceId = Integer.MIN_VALUE;
        if (pendingItem != null) {
            Device2 selected = pendingItem;
            pendingItem = null;
            deviceId = selected.deviceId;
        }
        return deviceId;
    }

    /**
     * Load the devices according the context.
     */
    protected void loadDevices(final int selected) {
        // On phones the scheduler group is set to 9, the same first argument the sensor, scenario
        // and level requests pass.
        if (!ThemeUtils.isTablet(this.app)) {
            this.showStatus(9);
        }
        // Every section loader opens with this guard, so drawing any section while the camera
        // feature is off stops snapshot polling.
        if (!isFeatureEnabled(HomeDomain.CAMERA)) {
            cancelRefreshTimer();
        }

        // Only null or empty lists count as not loaded. Devices empty with scenarios null gives
        // false, but both empty (non-null) gives true. The ambiances list plays no part in this
        // test.
        boolean hasLoaded = true;
        // If devices is null but scenarios has items, the test passes and the list is drawn with a
        // null device list.
        if (this.devices == null && this.scenarios == null) {
            hasLoaded = false;
        } else if (this.devices == null && this.scenarios.size() == 0) {
            hasLoaded = false;
        } else if (this.scenarios == null && this.devices.size() == 0) {
            hasLoaded = false;
        }

        // With no screen attached, nothing is drawn and the loading flag is left unchanged.
        if (screen != null) {
            if (hasLoaded) {
                ((HomeScreen) screen).showAutomationList(this.devices, this.scenarios, this.ambiances, selected, this, this);
            } else {
                // The spinner stays until a sensor, scenario or level response (codes 8, 11, 13)
                // clears it and calls loadDevices again.
                setLoading(true);
                ((HomeScreen) screen).showAutomationLoading();
            }
        }
    }

    /**
     * Only result 1 is handled: it closes the login dialog if a screen is attached and the dialog
     * is showing. The context and hints are not used.
     */
    @Override
    public void onChangedPair(int context, int result, String... hints) {
        switch (result) {
            case 1:
                if (screen != null) {
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }
                }
                break;
        }
    }

    /**
     * The home flags are read before the switch for every entity type, so statusProvider must
     * already be set by onCreate, even for cases that ignore sf.
     */
    @Override public void onChanged(int entityType, String... params) {
        final StateFlags sf = statusProvider.getHomeData();
        switch (entityType) {
            // Login stage
            case 1:
                if (screen != null) {
                    handleNavigation();
                }
                break;
            case 2:
                if (screen != null) {
                    // For a homescope account, neither the device request (code 8) nor the station
                    // request (code 9) is sent.
                    if (!sf.isHomescopeAccount()) {
                        if (isFeatureEnabled(HomeDomain.SYSTEM)) {
                            requestSystemStatus();
                        }
                        if (isFeatureEnabled(HomeDomain.SECURITY)) {
                            showSecurityState();
                        }
                        ((HomescopeApplication) this.app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 8);
                        ((HomescopeApplication) this.app).getAutomationLoader().fetchComfortSensorList(10, 2, this, 9);
                    }
                }
                break;
            // Cached scenarios are fetched only for non-homescope accounts, and the answer arrives
            // as request code 11.
            case 29:
                if (screen != null) {
                    if (!sf.isHomescopeAccount()) {
                        ((HomescopeApplication) this.app).getScenarioService().requestCachedScenarios(9, 2, this, 11);
                    }
                }
                break;
            // Ambiance levels load under request code 13, whose success redraws the automation
            // section.
            case 30:
                if (screen != null) {
                    if (!sf.isHomescopeAccount()) {
                        ((HomescopeApplication) this.app).getLuxLevelManager().loadLevelsAsync(9, 2, this, 13);
                    }
                }
                break;
            // params[0] must be a decimal device id and params[1] the name of a
            // ShutterCommand.Action constant. valueOf throws on an unknown name, and it runs
            // before the screen check.
            case 28:
                final ShutterCommand.Action action = ShutterCommand.Action.valueOf(params[1]);
                if (screen != null) {
                    ((HomeScreen) screen).setItemState(Integer.parseInt(params[0]), action);
                }
                // The controllable device list is fetched again under code 8, so the automation
                // section redraws with the new state.
                if (isFeatureEnabled(HomeDomain.AUTOMATION)) {
                    ((HomescopeApplication) this.app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 8);
                }
                break;
            // Refetches controllable sensors with no screen or feature check.
            case 27:
                ((HomescopeApplication) this.app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 8);

                break;
            case 4:
                if (isFeatureEnabled(HomeDomain.SECURITY)) {
                    showSecurityState();
                }
                break;
            // Both entity types refresh the last-recording card, answered as request code 3.
            case 6:
            case 7:
                if (screen != null && isFeatureEnabled(HomeDomain.RECORDING)) {
                    requestRecordings();
                }
                break;
            // Both entity types refresh the last-alert card, answered as request code 2.
            case 8:
            case 9:
                if (screen != null && isFeatureEnabled(HomeDomain.ALERT)) {
                    requestAlerts();
                }
                break;
            // History is answered as request code 4.
            case 21:
                if (screen != null && isFeatureEnabled(HomeDomain.HISTORY)) {
                    requestHistory();
                }
                break;
            case 19:
                // The camera list is re-queued (code 5) even with no screen. Security is redrawn
                // here only for a homescope account.
                cameraLoader.enqueueListDevices(3, 2, this, 5);
                if (screen != null && sf.isHomescopeAccount() && isFeatureEnabled(HomeDomain.SECURITY)) {
                    showSecurityState();
                }
                break;
        }
    }

    /**
     * After the base class handles the change, the screen is redrawn only when the comfort feature
     * is on and a screen is attached.
     */
    @Override
    public void onPageConfigChanged(Configuration configuration, boolean hidden) {
        super.onPageConfigChanged(configuration, hidden);
        if (isFeatureEnabled(HomeDomain.COMFORT) && screen != null) {
            ((Screen) screen).refresh();
        }
    }


    /**
     * Must run before any callback that touches these services. The app field is cast to
     * HomescopeApplication, so any other Application type fails here with ClassCastException.
     */
    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        statusProvider = ((HomescopeApplication) this.app).getApiService();
        alarmModeManager = ((HomescopeApplication) this.app).getAlarmSettingsManager();
        recordingManager = ((HomescopeApplication) this.app).getHomeService();
        alertManager = ((HomescopeApplication) this.app).getAlertWebService();
        cameraLoader = ((HomescopeApplication) this.app).getCommandService();
        historyManager = ((HomescopeApplication) this.app).getLogCommands();
        settingsStore = ((HomescopeApplication) this.app).getSettingsStore();
    }

    /**
     * Called from the click listener that the request code 2 success binds, with the announcement
     * that was bound.
     */
    protected abstract void onAlertClicked(View view, Announcement announcement);


    /**
     * The code is read from state[0] before the screen check, so state must start with an Integer.
     * With no screen, the error is dropped.
     */
    @SuppressWarnings("unchecked")
    @Override public void onError(ServiceException error, Object... state) {
        final int what = (Integer) state[0];
        if (screen == null) {
            return;
        }
        switch (what) {
            case 0:
                // Hides the alarm-mode progress and redraws security from fresh data. Only code
                // -113 is shown to the user, and error may be null here.
                loadingDialog.hide();
                showSecurityState();
                if (error != null && error.getCode() == -113) {
                    ((Domwatch) activity).showError(error);
                }
                break;
            case 1:
                // In cases 1 to 4, only code -108 shows the section's error view, and other codes
                // leave the section as it was.
                if (error.getCode() == -108) {
                    if (isFeatureEnabled(HomeDomain.SYSTEM)) {
                        ((HomeScreen) screen).showSystemError();
                    }
                }
                break;
            case 2:
                if (error.getCode() == -108) {
                    ((HomeScreen) screen).showAlertsError();
                }
                break;
            case 3:
                if (error.getCode() == -108) {
                    ((HomeScreen) screen).showRecordingsError();
                }
                break;
            case 4:
                if (error.getCode() == -108) {
                    ((HomeScreen) screen).showHistoryError();
                }
                break;
            case 12: {
                // state[1] is the scenario passed with the request, so its entry is redrawn before
                // the error is shown.
                final Scenario scenario = (Scenario) state[1];
                ((HomeScreen) screen).showEntry(scenario);
                ((Domwatch) activity).showError(error);
            }
            break;
            case 10: {
                // state[1] is the command sent in onSensorClicked, so that item's state is redrawn
                // before the error.
                final ShutterCommand command = (ShutterCommand) state[1];
                ((HomeScreen) screen).showEvent(command);
                ((Domwatch) activity).showError(error);
                break;
            }
            // Request code 14 is a color or brightness push, and only the error is shown. Its
            // success has no case in onSuccess.
            case 14: {
                ((Domwatch) activity).showError(error);
                break;
            }
        }
    }

    /**
     * Casts to Screen and forwards to the typed overload, which also releases the screen.
     */
    @Override
    public void onDetached(ViewProvider delegate) {
        @SuppressWarnings("unchecked") final Screen screen = (Screen) delegate;
        onDetached(screen);
    }

    /**
     * Sends the command under request code 10 with the command itself as extra state, so both
     * success and error can redraw that item.
     */
    @Override
    public void onSensorClicked(final ShutterCommand command) {
        ((HomescopeApplication) this.app).getAutomationLoader().sendPlugCommandAsync(command, 9, 1, this, 10, command);
    }

    @Override
    public void onSensorClicked(final Device sensor) {
        // Stored so consumePendingId can return its id later. Only a HUE_BULB opens the ambiance
        // picker, and other types are just recorded.
        pendingItem = sensor;
        if (sensor.getType() == DeviceType.HUE_BULB) {
            AmbiancePickerFragment.openBulbAutomationPicker(activity, sensor);
        }
    }

    @Override
    public void onSensorValueChanged(Device sensor, int value) {
        Ambiance ambiance = sensor.getAmbiance();

        // Sets the ambiance id to -1L and the brightness to the new value, then pushes it under
        // request code 14.
        ambiance.setAmbianceId(-1L);
        ambiance.setBrightness(value);

        ((HomescopeApplication) this.app).getAutomationLoader().pushCustomColor(sensor, ambiance, 9, 1, this, 14, sensor);
    }

    /**
     * Pushes the given backup ambiance unchanged, under the same request code 14.
     */
    @Override
    public void onSensorAutomationChanged(Device device, Ambiance backup) {
        ((HomescopeApplication) this.app).getAutomationLoader().pushCustomColor(device, backup, 9, 1, this, 14, device);
    }

    @Override
    public void onDeviceSelected(final Camera2 item) {
        // The camera route reads the title, the legacy-model flag and the id from this bundle.
        final Bundle bundle = new Bundle();
        bundle.putString("camera_title", item.getTitle());
        bundle.putBoolean("camera_wide", item.isLegacyModel());
        bundle.putLong("camera_id", item.cameraId);
        bundle.putBoolean("hvlh_bkb_fsv", true);

        // The snapshot timer stops before leaving. onPageResumed starts it again when the camera
        // feature is on and a screen is attached.
        cancelRefreshTimer();

        getNavigator().navigate("/domain/camera", bundle);
    }

    /**
     * Handles the subsensor click event
     */
    @Override
    public void onSubSensorClicked(final Station station, final SensorValueType subSensor) {
        // The station becomes pendingItem even when it has no climate sensor and no navigation
        // follows.
        pendingItem = station;
        if (station.hasClimateSensor()) {
            getNavigator().navigate("/domain/comfort/graph", ComfortGraphPanel.buildArguments(station, subSensor));
        }
    }

    /**
     * Runs the scenario under request code 12 with the scenario as extra state, and both success
     * and error redraw its entry.
     */
    @Override public void onScenarioClick(final Scenario scenario) {
        ((HomescopeApplication) this.app).getScenarioService().requestScenario(scenario, 9, 1, this, 12, scenario);
    }

    @Override
    public void onAlarmModeSelected(final AlertConfig.AlarmMode alarmMode) {
        // Choosing the mode that is already set does nothing. Otherwise a settings copy goes out
        // as request code 0. Success hides the dialog and offers planning for TURN_ON or TURN_OFF,
        // and error hides it and redraws security.
        final AlertConfig config = this.alarmModeManager.getSettingsCopy();
        if (alarmMode != config.getAlarmMode()) {
            loadingDialog.setMessage(R.string.update_in_progress);
            loadingDialog.show();
            config.setAlarmMode(alarmMode);
            config.setRequestType(AlertConfig.RequestType.ALARM_MODE_REQUEST);
            this.alarmModeManager.submitRequest(config, 8, this, 0);
        }
    }

    public void onDetached(Screen delegate) {
        // release is called only after the base class has handled the detach.
        super.onDetached(delegate);
        delegate.release();
    }

    /**
     * Ignores the sensor argument and uses the view's own sensor, opening its temperature graph
     * through onSubSensorClicked.
     */
    @Override
    public void onSensorClicked(final ComfortSensorItemView view, final Station sensor) {
        onSubSensorClicked(view.getSensor(), SensorValueType.TEMPERATURE);
    }

    /**
     * Unlike onError, there is no early return without a screen. Devices, scenarios, ambiances,
     * comfort sensors, cameras and thumbnails are cached even while detached.
     */
    @SuppressWarnings("unchecked")
    @Override public void onSuccess(Object value, final Object... state) {
        final int what = (Integer) state[0];
        switch (what) {
            // Codes 13, 11 and 8 each fill one automation list and then redraw through
            // loadDevices, which keeps the spinner until its completeness test passes.
            case 13:
                this.setLoading(false);
                this.ambiances = Ambiance.castToList(value);
                if (this.isFeatureEnabled(HomeDomain.AUTOMATION)) {
                    loadDevices(Integer.MIN_VALUE);
                } else {
                    this.showAutomations();
                }
                break;
            case 12: {
                final Scenario scenario = (Scenario) state[1];
                if (screen != null) {
                    ((HomeScreen) screen).showEntry(scenario);
                }
                break;
            }
            case 11:
                this.setLoading(false);
                this.scenarios = Scenario.castList(value);
                if (this.isFeatureEnabled(HomeDomain.AUTOMATION)) {
                    loadDevices(Integer.MIN_VALUE);
                } else {
                    this.showAutomations();
                }
                break;
            // Only TURN_ON and TURN_OFF open the planning prompt. Any other state just hides the
            // progress dialog.
            case 0:
                final SwitchStateListener.SwitchState switchState = (SwitchStateListener.SwitchState) value;
                loadingDialog.hide();
                if (switchState == SwitchStateListener.SwitchState.TURN_OFF) {
                    showPlanningDialog(false);
                } else if (switchState == SwitchStateListener.SwitchState.TURN_ON) {
                    showPlanningDialog(true);
                }
                break;
            case 8:
                this.setLoading(false);
                this.devices = Device.castToList(value);
                if (this.isFeatureEnabled(HomeDomain.AUTOMATION)) {
                    loadDevices(Integer.MIN_VALUE);
                } else {
                    this.showAutomations();
                }
                break;
            // When comfort is off, the list goes to updateSensorList instead of the full comfort
            // view.
            case 9:
                this.setLoading(false);
                this.comfortSensors = Station.castToList(value);
                if (isFeatureEnabled(HomeDomain.COMFORT)) {
                    showComfortSensors();
                } else {
                    showCachedComfortSensors();
                }
                break;
            // One device list feeds both sections. Security gets only the sensors visible for the
            // current alarm mode, and system gets the whole list.
            case 1:
                setLoading(false);
                if (screen != null) {
                    final List<Device2> devices = Device2.castList(value);
                    final AlertConfig mode = this.alarmModeManager.getSettingsCopy();
                    final StateFlags sf = statusProvider.getHomeData();
                    if (isFeatureEnabled(HomeDomain.SECURITY)) {
                        final List<Device2> sensors = SensorIcons.filterVisibleSensors(mode.getAlarmMode(), devices);
                        ((HomeScreen) screen).showSecurity(sf.isHomescopeAccount(), mode, sensors);
                    }
                    if (isFeatureEnabled(HomeDomain.SYSTEM)) {
                        ((HomeScreen) screen).showSystemStatus(devices, mode);
                    }
                }
                break;
            case 2:
                setLoading(false);
                if (screen != null) {
                    final Announcement announcement = (Announcement) value;
                    ((HomeScreen) screen).bindLastAlert(announcement, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onAlertClicked(view, announcement);
                        }
                    });
                }
                break;
            case 3:
                setLoading(false);
                if (screen != null) {
                    final Recording info = (Recording) value;
                    ((HomeScreen) screen).bindLastRecording(info, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The all_records view opens the recording list, and last_record plays
                            // that recording's video URL with use_session set.
                            switch (view.getId()) {
                                case R.id.all_records:
                                    AppReporter.logUserAction(app, "show_recording_list", null);
                                    getNavigator().navigate("/domain/record");
                                    break;
                                case R.id.last_record:
                                    AppReporter.logUserAction(app, "show_recording_shortcut", null);
                                    final Bundle bundle = new Bundle();
                                    bundle.putString("url_video", info.getVideoUrl());
                                    bundle.putBoolean("use_session", true);
                                    bundle.putBoolean("hvlh_bkb_fsv", true);

                                    getNavigator().navigate("/video", bundle);
                                    break;
                            }
                        }
                    });
                }
                break;
            case 4:
                setLoading(false);
                if (screen != null) {
                    final Home info = (Home) value;
                    ((HomeScreen) screen).bindLastHistory(info, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the all_history view navigates, and other clicks do nothing.
                            switch (view.getId()) {
                                case R.id.all_history:
                                    AppReporter.logUserAction(app, "show_log_list", null);
                                    getNavigator().navigate("/domain/history");
                                    break;
                            }
                        }
                    });
                }
                break;
            case 5:
                setLoading(false);
                List<Camera2> updates = Camera2.castToList(value);
                // A null list is ignored and the old cameras are kept.
                if (updates != null) {
                    boolean matches = false;
                    // Check for no changes to prevent GUI refresh of the same data
                    final int max = updates.size();
                    // Lists match when they have the same size and every pair at the same index
                    // compares 0. For old [id 1, id 2] and new [id 1, id 2] with the same flags
                    // and titles, nothing redraws and the timer is not restarted. Fields the
                    // comparator ignores never trigger a redraw.
                    if (cameras != null && cameras.size() == max) {
                        matches = true;
                        for (int i = 0; i < max; i++) {
                            if (itemComparator.compare(cameras.get(i), updates.get(i)) != 0) {
                                matches = false;
                                break;
                            }
                        }
                    }
                    if (!matches) {
                        // The new list is stored even when the camera feature is off or no screen
                        // is attached. The expedited timer restart happens only when the list is
                        // drawn.
                        this.cameras = updates;
                        if (isFeatureEnabled(HomeDomain.CAMERA)) {
                            boolean showTechnicalCameras = ((HomescopeApplication) this.app).getApiService().getHomeData().isHomescopeAccount();
                            if (screen != null) {
                                ((HomeScreen) screen).showCameras(this.cameras, this, showTechnicalCameras);
                                startRefreshTimer(true);
                            }
                        }
                    }
                }
                break;
            case 6: {
                // state[1] is the camera passed to enqueueSnapshot, so the thumbnail lands on that
                // camera object before all thumbnails are refreshed.
                Bitmap thumb = (Bitmap) value;
                Camera2 item = (Camera2) state[1];
                item.setThumbnail(thumb);
                if (screen != null) {
                    ((HomeScreen) screen).refreshCameraThumbnails();
                }
                break;
            }
            // Answer to the planning request, which only clears the loading flag.
            case 7:
                setLoading(false);
                break;
            case 10:
                // Redraws the item from the device id and action carried by the sent command.
                ShutterCommand done = (ShutterCommand) state[1];
                if (screen != null) {
                    ((HomeScreen) screen).setItemState(done.getDeviceId(), done.getAction());
                }
                break;
        }
    }


    @Override
    public void onPageAction(String actionId) {
        super.onPageAction(actionId);
        // After the base class handles the action, the screen is dropped, so later callbacks that
        // check screen skip drawing.
        this.screen = null;
    }


    /**
     * Shows the planning dialog
     */
    protected void showPlanningDialog(final boolean shouldActivate) {
        // The yes button is rebound on every call so it captures this call's shouldActivate.
        // planningDialog must already exist from createPlanningDialog.
        planningDialog.setMessage(shouldActivate ? R.string.domain_security_planning_dialog_activate : R.string.domain_security_planning_dialog_deactivate);
        planningDialog.setPositiveButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                planningDialog.dismiss();
                sendPlanningRequest(shouldActivate);
            }
        });
        planningDialog.show();
    }

    @Override
    public boolean isTablet() {
        // Always true here, while the section loaders ask ThemeUtils.isTablet separately.
        return true;
    }

    /**
     * Every section gate in this class goes through this check.
     */
    public abstract boolean isFeatureEnabled(final HomeDomain domain);

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String unused, Bundle savedState) {
        // Delegates to restoreViewState, which runs the base buildScreen first.
        return restoreViewState(inflater, container, unused, savedState);
    }

    /**
     * Makes the given section's request group the task scheduler's current group.
     */
    public void showStatus(final int ordinal) {
        final HomescopeApplication app = (HomescopeApplication) this.app;
        app.getTaskScheduler().setGroup(ordinal);
    }

    /**
     * Forwards the flag to the hosting activity, which must be a Domwatch.
     */
    protected void setLoading(final boolean loading) {
        ((Domwatch) activity).setUnusedFlag(loading);
    }

    public Screen restoreViewState(LayoutInflater inflater, ViewGroup container, String unused, Bundle savedState) {
        super.buildScreen(inflater, container, unused, savedState);
        // pendingItem survives only when the saved state has loading_view_back set to true. A
        // fresh start or a false flag clears it.
        if (savedState != null) {
            boolean mode = savedState.getBoolean("loading_view_back", false);
            if (!mode) {
                pendingItem = null;
            }
            // A feature that is already chosen is kept, and the saved value is only a fallback.
            if (this.selectedFeature == null) {
                if (savedState.containsKey("ddd")) {
                    this.selectedFeature = (HomeDomain) savedState.getSerializable("ddd");
                }
            }

        } else {
            pendingItem = null;
        }
        return null;
    }

    @Override public void onPageDestroyed() {
        // Undoes the constructor's registration before closing the dialogs and running the base
        // teardown.
        final Notifier notifier = Notifier.getInstance();
        notifier.removeObserver(this);

        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
        if (this.loginDialog != null) {
            this.loginDialog.dismiss();
        }
        super.onPageDestroyed();
    }

    /**
     * A running timer is kept unless expedited, in which case it is cancelled and replaced. For
     * example, loadCameras passes false, so a timer already started by the camera-list success is
     * left alone. With no cameras, nothing new is scheduled.
     */
    protected void startRefreshTimer(final boolean expedited) {
        if (refreshTimer != null) {
            if (!expedited) {
                return;
            }
            refreshTimer.cancel();
        }

        if (cameras != null && cameras.size() > 0) {
            refreshTimer = new Timer();
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread and checks the list again on each run,
                    // because the camera-list success can replace it between runs.
                    if (cameras != null && cameras.size() > 0) {
                        // The snapshot time is saved before one request per camera is queued, each
                        // under code 6 with that camera as extra state.
                        settingsStore.saveLastSnapshotUpdate();
                        for (Camera2 item : cameras) {
                            cameraLoader.enqueueSnapshot(item, false, 8, 3, HomescopeBasePresenter.this, 6, item);
                        }
                    }
                }
            };
            // Expedited starts fire at once. Otherwise the first run waits for the throttle delay
            // given by settingsStore.
            long delay = (expedited) ? 0 : settingsStore.getSnapshotThrottleDelay();
            // Refresh camera snapshots every 30 seconds
            refreshTimer.schedule(refreshTask, delay, 30000);
        }
    }

    @Override
    public void onPageResumed() {
        super.onPageResumed();
        // Resuming restarts polling at once, but only with the camera feature on and a screen
        // attached.
        if (isFeatureEnabled(HomeDomain.CAMERA) && screen != null) {
            startRefreshTimer(true);
        }
    }

    @Override
    public void onPagePaused() {
        super.onPagePaused();
        // Pausing always stops polling, whatever feature is shown.
        cancelRefreshTimer();
    }

    /**
     * With login running, not logged in and login required, the screen is hidden behind the login
     * dialog. When logged in, the tablet menu and sections are bound, and then either the screen
     * is shown or a stored redirect is followed. Otherwise, if login is required, the stack is
     * cleared and the web launcher starts.
     */
    protected final void handleNavigation() {
        if (screen == null) {
            return;
        }

        if (((HomescopeApplication) this.app).getHomeSessionManager().isLoginRunning() && !((HomescopeApplication) this.app).getSettingsStore().isLogged() &&
                ((HomescopeApplication) this.app).getHomeSessionManager().isLoginRequired()) {

            ((HomeScreen) screen).setVisible(false);
            loginDialog.show();

        }
        else if (((HomescopeApplication) this.app).getSettingsStore().isLogged()) {
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            // Update the tablet menu
            ((Domwatch) activity).getViewModel().bind((TabletMenuWall) activity.findViewById(R.id.tablet_menu_wall), null);

            final StateFlags mask = ((HomescopeApplication) this.app).getApiService().getHomeData();
            final List<HomeDomain> available = HomeDomain.domainsFor(mask);
            ((Domwatch) activity).getViewModel().setSections(available);
            ((Domwatch) activity).updateHelpMenu();

            // A stored redirect_url is followed on a cleared navigation stack with redirected set,
            // then erased, so it is used only once.
            final String url = PrefsHelper.getPrefString(this.app, "redirect_url", null);
            if (url == null) {
                navigateToLogin();
            } else {
                final NavigationStack navigator = this.app.getNavigationStack();
                if (navigator != null) {
                    navigator.clear();
                }
                final Bundle bundle = new Bundle();
                bundle.putBoolean("redirected", true);
                this.app.getNavigator().navigate(url, bundle);

                PrefsHelper.setPrefString(this.app, "redirect_url", null);
            }
        } else if (((HomescopeApplication) this.app).getHomeSessionManager().isLoginRequired()) {
            final NavigationStack navigator = this.app.getNavigationStack();
            if (navigator != null) {
                navigator.clear();
            }
            ((HomescopeApplication) this.app).getWebLauncher().launch();
        }
    }

    /**
     * Dismisses the login dialog if it exists and makes the screen visible. It expects an attached
     * screen.
     */
    protected void navigateToLogin() {
        if (this.loginDialog != null) {
            this.loginDialog.dismiss();
        }
        ((HomeScreen) this.screen).setVisible(true);
    }

    /**
     * These dialogs must be created before handleNavigation, onAlarmModeSelected, or an alarm-mode
     * response, since those calls use them. They are non-cancelable, so only their buttons close
     * them.
     */
    protected void createLoadingDialogs() {
        loadingDialog = new SimpleProgressDialog(activity);
        loadingDialog.setTitle(R.string.activity_name);
        loadingDialog.setCancelable(false);
        loadingDialog.showProgress();

        // Login progress dialog
        loginDialog = new SimpleProgressDialog(activity);
        loginDialog.setTitle(R.string.activity_name);
        loginDialog.setMessage(R.string.login_progress_message);
        loginDialog.setCancelable(false);
        loginDialog.showProgress();
        // Cancel aborts the login and runs handleNavigation again, which re-reads the session
        // state to pick a branch.
        loginDialog.setNegativeButton(R.string.theme_btn_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
                ((HomescopeApplication) app).getHomeSessionManager().cancelLogin();
                handleNavigation();
            }
        });
    }

    protected void createPlanningDialog() {
        planningDialog = new SimpleProgressDialog(activity);
        planningDialog.setTitle(R.string.domain_security_planning_dialog_header);
        planningDialog.setCancelable(false);
        // No only closes the dialog. The yes button is set later by showPlanningDialog.
        planningDialog.setNegativeButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planningDialog.dismiss();
            }
        });

    }

    /**
     * Clearing the field lets a later startRefreshTimer(false) build a new timer instead of
     * returning early.
     */
    protected void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    protected void loadCameras() {
        // On phones the scheduler group is set to 3, which is also the first argument of the
        // camera-list request.
        if (!ThemeUtils.isTablet(this.app)) {
            showStatus(3);
        }
        // With no cached cameras, the list is requested under code 5 behind a spinner. Otherwise
        // the cache is drawn and the timer starts only if none is running. This method expects an
        // attached screen.
        if (cameras == null || cameras.size() == 0) {
            setLoading(true);
            ((HomeScreen) screen).showCamerasLoading();
            cameraLoader.enqueueListDevices(3, 2, this, 5);
        } else {
            boolean showTechnicalCameras = ((HomescopeApplication) this.app).getApiService().getHomeData().isHomescopeAccount();
            ((HomeScreen) screen).showCameras(this.cameras, this, showTechnicalCameras);

            startRefreshTimer(false);
        }
    }

    /**
     * automation view
     */
    protected void showAutomations() {
        // Used when the automation feature is off. It draws whatever lists are cached, null ones
        // included, with no loading test.
        if (screen != null) {
            ((HomeScreen) screen).showAutomations(this.devices, this.scenarios, this.ambiances);
        }
    }

    protected void showComfortSensors() {
        if (!ThemeUtils.isTablet(this.app)) {
            showStatus(10);
        }

        if (!isFeatureEnabled(HomeDomain.CAMERA)) {
            cancelRefreshTimer();
        }

        // Unlike loadDevices, an empty list counts as not loaded here and keeps the spinner.
        boolean hasLoaded = comfortSensors != null && comfortSensors.size() > 0;

        if (screen != null) {
            if (hasLoaded) {
                ((HomeScreen) screen).showComfortSensors(this.comfortSensors, this);
            } else {
                setLoading(true);
                ((HomeScreen) screen).showComfortLoading();
            }
        }
    }

    protected void showCachedComfortSensors() {
        // Used by the comfort-list success when comfort is off, and it may pass a null list.
        if (screen != null) {
            ((HomeScreen) screen).updateSensorList(comfortSensors);
        }
    }


    /**
     * For a homescope account, security is drawn from the cached alarm config with no sensor list.
     * Otherwise the devices are fetched under code 1, whose success draws both security and
     * system.
     */
    protected void showSecurityState() {
        if (!isFeatureEnabled(HomeDomain.CAMERA)) {
            cancelRefreshTimer();
        }
        if (!ThemeUtils.isTablet(this.app)) {
            showStatus(8);
        }
        StateFlags flags = statusProvider.getHomeData();
        // The homescope path draws at once from the cached alarm config and expects an attached
        // screen. The other path fetches devices under code 1 with scheduler group 8.
        if (flags.isHomescopeAccount()) {
            final AlertConfig alarmMode = this.alarmModeManager.getSettingsCopy();
            ((HomeScreen) screen).showSecurity(flags.isHomescopeAccount(), alarmMode, null);
        } else {
            setLoading(true);
            ((HomescopeApplication) this.app).getAutomationLoader().fetchAutomations(8, 2, this, 1);
        }
    }

    /**
     * Sends the same device request as the security path, but under group 4. Its success also
     * draws security when that feature is on.
     */
    protected void requestSystemStatus() {
        if (!isFeatureEnabled(HomeDomain.CAMERA)) {
            cancelRefreshTimer();
        }
        if (!ThemeUtils.isTablet(this.app)) {
            showStatus(4);
        }
        setLoading(true);
        ((HomescopeApplication) this.app).getAutomationLoader().fetchAutomations(4, 2, this, 1);
    }

    /**
     * Alert, recording and history loaders share one pattern: stop the timer unless cameras are
     * enabled, set the phone group (6, 7 or 5), show loading and queue the request. The answers
     * arrive as codes 2, 3 and 4.
     */
    protected void requestAlerts() {
        if (!isFeatureEnabled(HomeDomain.CAMERA)) {
            cancelRefreshTimer();
        }
        if (!ThemeUtils.isTablet(this.app)) {
            showStatus(6);
        }
        setLoading(true);
        alertManager.queueAlertLookup(6, 2, this, 2);
    }

    protected void requestRecordings() {
        if (!isFeatureEnabled(HomeDomain.CAMERA)) {
            cancelRefreshTimer();
        }
        if (!ThemeUtils.isTablet(this.app)) {
            showStatus(7);
        }
        setLoading(true);
        recordingManager.requestItem(7, 2, this, 3);
    }

    protected void requestHistory() {
        if (!isFeatureEnabled(HomeDomain.CAMERA)) {
            cancelRefreshTimer();
        }
        if (!ThemeUtils.isTablet(this.app)) {
            showStatus(5);
        }
        setLoading(true);
        historyManager.queueCameraLogCheck(5, 2, this, 4);
    }

    /**
     * Logs the user action and opens the active sensor list.
     */
    @Override
    public void onAddClicked() {
        AppReporter.logUserAction(this.app, "show_active_sensor_list", null);
        getNavigator().navigate("/domain/security/active_sensors");
    }

    /**
     * Logs the user action and opens the system sensor list.
     */
    @Override
    public void onEditClicked() {
        AppReporter.logUserAction(this.app, "show_sensor_list", null);
        getNavigator().navigate("/domain/system/sensors");
    }

    /**
     * Logs the user action and opens the gateway page.
     */
    @Override
    public void onDeleteClicked() {
        AppReporter.logUserAction(this.app, "show_gateway", null);
        getNavigator().navigate("/domain/system/gateway");
    }
}
