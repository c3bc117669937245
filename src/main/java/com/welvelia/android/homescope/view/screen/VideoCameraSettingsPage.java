/*
 * Manages the video camera settings page: it lists cameras, shows their options, and sends each
 * option change as a camera mode command. Every request first sets the activity flag with
 * setUnusedFlag(true) and tags its callback: 0 for the device list, 1 for mode commands, 2 for
 * calibration, 3 for the alert sound. A success with a screen present clears the flag. Tag 1,
 * whether it succeeds or fails, reloads the list, and that answer clears the flag again. The
 * services come from onCreate, and the calibration dialog exists only after the first screen
 * build.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AlarmSettingsManager;
import com.welvelia.android.homescope.command.ApiService;
import com.welvelia.android.homescope.command.CameraCommand;
import com.welvelia.android.homescope.command.HomescopeCommandService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.view.screen2.VideoSettingsScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class VideoCameraSettingsPage extends BaseScreen implements ExtendedObserver, ResponseCallback, VideoSettingsScreen.VideoSettingsListener {
    private static final Logger log = LoggerFactory.getLogger(VideoCameraSettingsPage.class);

    /**
     * The three services are set in onCreate from the application and are null before it runs.
     */
    private HomescopeCommandService commandSender;
    private ApiService homeStore;
    private AlarmSettingsManager settingsStore;

    /**
     * Built by createCalibrateDialog each time a new screen is created. onDeviceSelected uses it
     * without a null check, so it must not be called before the first build.
     */
    private SimpleProgressDialog calibrateDialog = null;

    public VideoCameraSettingsPage(ActivityController activity, Bundle params) {
        super(activity, params);
        // Registration lasts from construction until onPageDestroyed, which removes the observer.
        Notifier.getInstance().registerObserver(this);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String page, Bundle params) {
        return PageHost.PageLayout.OUTER;
    }

    private void sendDeviceCommand(final Camera2 device, final int action) {
        ((Domwatch) activity).setUnusedFlag(true);
        // The action code comes from the handler that changed the device: 19 for the name, 20
        // detection, 21 LED, 22 scan on detection, 23 24-hour recording, 24 pet detection, 25
        // flip.
        CameraCommand cmd = CameraCommand.newModeRequest(device, action);
        commandSender.enqueueCamSettings(cmd, 22, this, 1);
    }

    private void setAlertSound(final boolean enable){
        // Compares against a copy of the stored settings, so a click with the value already stored
        // sends nothing. Otherwise the copy is marked ALERT_SOUND and submitted under tag 3.
        AlertConfig settings = settingsStore.getSettingsCopy();
        if (enable != settings.isAlertSound()){
            settings.setAlertSound(enable);
            settings.setRequestType(AlertConfig.RequestType.ALERT_SOUND);
            ((Domwatch) activity).setUnusedFlag(true);
            settingsStore.submitRequest(settings, 22, this, 3);
        }
    }

    /**
     * This enqueues a calibrate request with tag 2. Its result, success or failure, only clears
     * the busy flag.
     */
    private void requestDeviceDelete(final Camera2 device) {
        ((Domwatch) activity).setUnusedFlag(true);
        CameraCommand cmd = CameraCommand.newCalibrateRequest(device);
        commandSender.enqueueCommand(cmd, 22, this, 2);
    }

    @Override
    public void onChangedPair(int change, int action, String... params) {}

    @Override
    public void onChanged(int change, String... params) {
        // Code 19 reloads the camera list when a screen exists; other codes are ignored.
        switch (change) {
            case 19:
                if (screen != null) {
                    requestCalibration();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commandSender = ((HomescopeApplication) this.app).getCommandService();
        homeStore = ((HomescopeApplication) this.app).getApiService();
        settingsStore = ((HomescopeApplication) this.app).getAlarmSettingsManager();
    }

    @Override
    public void onError(final ServiceException e, final Object... params) {
        int action = (Integer) params[0];
        // With no screen, an error is neither shown nor clears the flag.
        if (screen != null) {
            if (e != null) {
                ((Domwatch) activity).showError(e);
            }
            switch (action) {
                case 0:
                case 2:
                    ((Domwatch) activity).setUnusedFlag(false);
                    break;

                // A failed mode command reloads the list, replacing the devices the handler had
                // already changed locally.
                case 1:
                    requestCalibration();
                    break;

                case 3:
                    // Passes the stored alert-sound value back to the screen so it stops showing
                    // the value that failed to save.
                    if (screen != null) {
                        ((Domwatch) activity).setUnusedFlag(false);
                        ((VideoSettingsScreen) screen).setAlertSoundVisible(settingsStore.getSettingsCopy().isAlertSound());
                    }
                    break;
            }
        }
    }

    @Override
    public void onDetached(ViewProvider provider) {
        attachView((VideoSettingsScreen) provider);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/settings/video"};
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        screen = null;
    }

    @Override
    public int getTimeoutSeconds(String action) {
        return 22;
    }

    @Override
    public int getTitleRes(String action) {
        return R.string.settings_video_header;
    }

    @Override
    public void onSuccess(final Object result, final Object... params) {
        int action = (Integer) params[0];
        if (screen != null) {
            ((Domwatch) activity).setUnusedFlag(false);
            switch (action) {
                case 1:
                    requestCalibration();
                    break;
                case 0:
                    // The list is shown together with the home data and alert settings read from
                    // their stores at this moment.
                    StateFlags home = homeStore.getHomeData();
                    AlertConfig alerts = settingsStore.getSettingsCopy();
                    List<Camera2> list = Camera2.castToList(result);
                    ((VideoSettingsScreen) screen).showSettings(home.isHomescopeAccount(), alerts.isAlertSound(), list);
                    break;
                case 3:
                    ((Domwatch) activity).setUnusedFlag(false);
                    break;
            }
        }
    }

    @Override
    public void onDeviceSelected(final Camera2 device) {
        // The dialog is shared, so each selection replaces the Yes handler with one bound to the
        // newly selected camera.
        calibrateDialog.setPositiveButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibrateDialog.dismiss();
                // Yes dismisses the dialog first, then sends the calibrate request for that
                // camera.
                requestDeviceDelete(device);
            }
        });
        calibrateDialog.show();
    }

    @Override
    public void onCameraNameChanged(final Camera2 device, final String name) {
        // TextUtils.equals treats two nulls as equal, so a command goes out only when the name
        // really changes. The title is set on the device before sending.
        if (!TextUtils.equals(device.getTitle(), name)) {
            device.setTitle(name);
            sendDeviceCommand(device, 19);
        }
    }

    @Override
    public void onLedActiveChanged(Camera2 device, boolean flag) {
        // Each toggle handler follows one pattern: skip when the flag already matches, update the
        // Camera2 model, then send the matching action code.
        if (device.isMotion() != flag) {
            device.setMotion(flag);
            sendDeviceCommand(device, 21);
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String action, Bundle params) {
        return createSettingsView(inflater, parent, action, params);
    }

    @Override
    public void onScanOnDetectionChanged(Camera2 device, boolean flag) {
        if (device.isAccessPoint() != flag) {
            device.setAccessPoint(flag);
            sendDeviceCommand(device, 22);
        }
    }

    private void requestCalibration() {
        ((Domwatch) activity).setUnusedFlag(true);
        commandSender.enqueueListDevices(22, 2, this, 0);
    }

    public VideoSettingsScreen createSettingsView(LayoutInflater inflater, ViewGroup parent, String action, Bundle params) {
        super.buildScreen(inflater, parent, action, params);
        setFullscreen(false);
        // Listeners and the dialog are set up only when a screen is created, while the device list
        // is requested on every build.
        if (screen == null) {
            BaseToolbarManager toolbar = obtainDelegate(action, params);
            screen = new VideoSettingsScreen(this.activity, inflater, parent, toolbar);
            toolbar.setTitleRes(R.string.settings_video_header);
            ((VideoSettingsScreen) screen).setListener((VideoSettingsScreen.VideoSettingsListener) this);
            ((VideoSettingsScreen) screen).setAlertSoundListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alert sound view must be a CheckBox, since the click is read through its
                    // checked state.
                    CheckBox target = (CheckBox) v;
                    setAlertSound(target.isChecked());
                }
            });
            createCalibrateDialog();
        }
        requestCalibration();
        AppReporter.logPageView(this.app, "settings_cam", null);
        return (VideoSettingsScreen) this.screen;
    }

    public void attachView(VideoSettingsScreen view) {
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onPageDestroyed() {
        Notifier.getInstance().removeObserver(this);
        // A dialog still showing is dismissed so it does not outlive the page.
        if (calibrateDialog != null && calibrateDialog.isShowing()) {
            calibrateDialog.dismiss();
        }
        super.onPageDestroyed();
    }

    @Override
    public void onRec24Changed(Camera2 device, boolean flag) {
        if (device.isRecording24h() != flag) {
            device.setRecording24h(flag);
            sendDeviceCommand(device, 23);
        }
    }

    @Override
    public void onPetDetectionChanged(Camera2 device, boolean flag) {
        if (device.isPersonAlarm() != flag) {
            device.setPersonAlarm(flag);
            sendDeviceCommand(device, 24);
        }
    }

    @Override
    public void onFlipChanged(Camera2 device, boolean flag) {
        if (device.isFavourite() != flag) {
            device.setFavourite(flag);
            sendDeviceCommand(device, 25);
        }
    }

    @Override
    public void onDetectionActiveChanged(Camera2 device, boolean flag) {
        if (device.isDayAlarm() != flag) {
            device.setDayAlarm(flag);
            sendDeviceCommand(device, 20);
        }
    }

    private void createCalibrateDialog(){

        // Not cancelable, so it closes only through its buttons. No just dismisses it, and the Yes
        // button is set per camera in onDeviceSelected.
        calibrateDialog = new SimpleProgressDialog(activity);
        calibrateDialog.setTitle(R.string.settings_video_camera_calibrate_dialog_header);
        calibrateDialog.setMessage(R.string.settings_video_camera_calibrate_dialog_message);
        calibrateDialog.setCancelable(false);
        calibrateDialog.setNegativeButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibrateDialog.dismiss();
            }
        });
    }
}
