/*
 * Shows one sensor and, for a PIR camera, its linked camera in a SensorDetailsView. A build reads
 * "sensor_id" and loads the sensor through the AutomationLoader; a PIR camera then triggers a
 * second load of the camera by MAC through the command service. Edits from the view are written
 * into the model object first and then sent: sensor renames through the loader, camera toggles,
 * camera renames and calibration as camera commands. The integer first cookie tells replies apart:
 * 1 sensor load, 2 camera load, 3 sensor rename, 4 camera command, 5 calibration. A successful
 * rename or camera command reloads the sensor, as do Notifier changes with flags 2, 4 or 19.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AutomationLoader;
import com.welvelia.android.homescope.command.CameraCommand;
import com.welvelia.android.homescope.command.HomescopeCommandService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.util.KeyboardUtils;
import com.welvelia.android.homescope.view.screen2.SensorDetailsView;
import com.welvelia.android.theme.common.LifecycleListener;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import pt.meo.android.smarthome.R;

public class SensorDetailScreen extends BaseScreen implements ExtendedObserver, ResponseCallback, SensorDetailsView.CameraSettingsListener, SensorDetailsView.SensorNameListener, LifecycleListener {

    private static final org.slf4j.Logger logger =  org.slf4j.LoggerFactory.getLogger(SensorDetailScreen.class);

    /**
     * Set from the "sensor_id" argument in inflateSensorView; every reloadSensor call asks for
     * this id.
     */
    private int   sensorId;

    /**
     * Created together with a new view in inflateSensorView, so onDeviceSelected depends on a
     * build having happened first.
     */
    private SimpleProgressDialog calibrationDialog = null;


    private final AutomationLoader sensorService;
    private final HomescopeCommandService deviceService;


    public SensorDetailScreen(ActivityController host, Bundle args) {
        super(host, args);
        // Registered once, in the constructor, and removed in onPageDestroyed. A later rebuild of this
        // controller gets no further notifications.
        Notifier.getInstance().registerObserver(this);

        sensorService = ((HomescopeApplication)app).getAutomationLoader();
        deviceService = ((HomescopeApplication)app).getCommandService();
    }


    /**
     * The Yes listener is replaced on every call so it captures this camera; Yes dismisses and
     * requests calibration, while No, set in createCalibrationDialog, only dismisses.
     */
    @Override
    public void onDeviceSelected(final Camera2 camera){
        calibrationDialog.setPositiveButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibrationDialog.dismiss();

                requestCalibration(camera);
            }
        });
        calibrationDialog.show();
    }

    // Camera's Commands and Listener

    private void sendModeCommand(Camera2 info, int mode){
        ((Domwatch)host).setUnusedFlag(true);
        // The mode code selects which setting is sent, 19 to 25 in the handlers below; cookie 4
        // makes the reply reload the sensor, whether it succeeds or fails.
        CameraCommand command =   CameraCommand.newModeRequest(info, mode);
        deviceService.enqueueCamSettings(command, 22, this, 4);

    }

    private void  requestCalibration(Camera2 camera){
        ((Domwatch)host).setUnusedFlag(true);
        // Cookie 5 matches no case in onSuccess or onError, so the reply to a calibration request
        // changes nothing on this page.
        deviceService.enqueueCommand(CameraCommand.newCalibrateRequest(camera), 22, this, 5);
    }

    @Override
    public void onLedActiveChanged(Camera2 info, boolean value) {
        // Each toggle handler first compares with the model's current value, so a repeated event
        // with the same value sends nothing; otherwise it changes the model in place and sends one
        // mode command, here storing the LED state in the motion field and sending code 21.
        if(info.isMotion() != value){
            info.setMotion(value);
            sendModeCommand(info, 21);
        }
    }

    @Override
    public void onFlipChanged(Camera2 info, boolean value) {
        if(info.isFavourite() != value){
            info.setFavourite(value);
            sendModeCommand(info, 25);
        }
    }

    @Override
    public void onDetectionActiveChanged(Camera2 info, boolean value) {
        if(info.isDayAlarm() != value){
            info.setDayAlarm(value);
            sendModeCommand(info, 20);
        }
    }

    @Override
    public void onRec24Changed(Camera2 info, boolean value) {
        if(info.isRecording24h() != value){
            info.setRecording24h(value);
            sendModeCommand(info, 23);
        }
    }

    @Override
    public void onPetDetectionChanged(Camera2 info, boolean value) {
        if(info.isPersonAlarm() != value){
            info.setPersonAlarm(value);
            sendModeCommand(info, 24);
        }
    }

    @Override
    public void onScanOnDetectionChanged(Camera2 info, boolean enabled) {
        if(info.isAccessPoint() != enabled){
            info.setAccessPoint(enabled);
            sendModeCommand(info, 22);
        }
    }


    @Override
    public void onNameChanged(Device2 mSensor, Camera2 info, String value) {
        // Rename camera
        if(!TextUtils.equals(info.getTitle(), value)){
            info.setTitle(value);
            sendModeCommand(info, 19);
        }
    }

    /**
     * Not cancelable, so it closes only through its buttons.
     */
    private void createCalibrationDialog(){
        calibrationDialog =   new SimpleProgressDialog(activity);
        calibrationDialog.setTitle(R.string.settings_video_camera_calibrate_dialog_header);
        calibrationDialog.setMessage(R.string.settings_video_camera_calibrate_dialog_message);
        calibrationDialog.setCancelable(false);
        calibrationDialog.setNegativeButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibrationDialog.dismiss();
            }
        });
    }


    private void  reloadSensor(){
        ((Domwatch)host).setUnusedFlag(true);
        // Cookie 1 routes the result to the sensor branch of onSuccess or onError.
        sensorService.loadAutomationById(sensorId, 4, 2, this, 1);
    }

    @Override
    public void onChangedPair(int flag, int type, String... data) {
    }

    @Override
    public void onChanged(int flag, String... data) {
        // Flags 2, 4 and 19 reload the sensor, but only while a view exists; all other flags, and
        // every pair change, are ignored.
        switch(flag){
            case 2:
            case 4:
            case 19:
                if(screen != null) {
                    reloadSensor();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Object payload, Object... cookie) {
        // The first cookie must be an Integer. A success that arrives after the view was dropped
        // is discarded, while onError below acts whether or not a view exists.
        Integer request = (Integer)cookie[0];

        if(screen != null){
            switch (request){
                case 1:
                    Device2 notificationInfo = (Device2)payload;
                    // A sensor that is not a PIR camera is shown at once; a PIR camera triggers a
                    // camera load by MAC with cookie 2 and the sensor passed as a second cookie.
                    if(!notificationInfo.isPirCamera()){
                        ((SensorDetailsView) screen).setSensor(notificationInfo);
                        ((Domwatch)host).setUnusedFlag(false);
                        break;
                    }
                    deviceService.enqueueLoadByKey(notificationInfo.getMac(), 4, 2, this, 2, notificationInfo);
                    break;
                case 2:
                    Camera2 movementInfo = (Camera2)payload;
                    // Without the sensor in cookie[1] nothing is shown. When no camera came back,
                    // the sensor alone is set first, and setSensorWithCamera still follows with a
                    // null camera.
                    if(cookie.length >= 2){
                        final Device2  sensor =   (Device2)cookie[1];

                        if(movementInfo == null){
                            ((SensorDetailsView) screen).setSensor(sensor);
                        }

                        final StateFlags deviceState = ((HomescopeApplication)app).getApiService().getHomeData();
                        ((SensorDetailsView) screen).setSensorWithCamera(deviceState.isHomescopeAccount(), sensor, movementInfo);
                        ((Domwatch)host).setUnusedFlag(false);
                    }
                    break;

                case 3:
                case 4:
                    // A sensor rename (3) or a camera command (4) succeeded, so the sensor is
                    // reloaded from the service.
                    reloadSensor();
                    break;
            }
        }
    }

    @Override
    public void onError(ServiceException e, Object... cookie) {
        // A failed load only clears the flag set by setUnusedFlag; a failed rename or camera
        // command reloads the sensor so the view shows the service's values instead of the locally
        // changed model.
        Integer request = (Integer)cookie[0];
        switch (request){
            case 1:
                ((Domwatch)host).setUnusedFlag(false);
                break;
            case 2:
                ((Domwatch)host).setUnusedFlag(false);
                break;

            case 3:
            case 4:
                reloadSensor();
                break;
        }
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        // Forwards to attachSensorScreen, which runs the base detach and then releases the view.
        attachSensorScreen((SensorDetailsView)delegate);
    }


    public void  attachSensorScreen(SensorDetailsView delegate){
        super.onDetached(delegate);
        delegate.release();
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // With the reference dropped, later successes are discarded and the next build creates a
        // new view with a new calibration dialog.
        screen = null;
    }


    @Override
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden, but false is still returned so the home action is
                // handled further along.
                KeyboardUtils.hideKeyboard(activity);
                return false;
            default:
                return false;
        }
    }

    @Override
    public int getTitleRes(String pageKey){
        return R.string.sensor_details_title_action_bar;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String pageKey, Bundle args) {
        return inflateSensorView(inflater, container, pageKey, args);
    }

    @Override
    public void onNameChanged(Device2 accessory, String name) {
        ((Domwatch)host).setUnusedFlag(true);
        // The name is set on the model before sending; cookie 3 makes the reply reload the sensor.
        accessory.setName(name);

        sensorService.sendAutomationNameAsync(accessory, 22, this, 3);
    }

    public SensorDetailsView inflateSensorView(LayoutInflater inflater, ViewGroup container, String pageKey, Bundle args){
        super.buildScreen(inflater, container, pageKey, args);

        // Forces the non-fullscreen window and shows the action bar.
        setFullscreen(false);

        // Listeners and the calibration dialog are attached only when a new view is created.
        if(screen == null){
            screen = new SensorDetailsView(activity, inflater, container);
            ((SensorDetailsView)screen).setSensorNameListener(this);
            ((SensorDetailsView)screen).setListener((SensorDetailsView.CameraSettingsListener) this);
            createCalibrationDialog();
        }


        // Without a "sensor_id" argument nothing is loaded and null is returned; sensorId keeps
        // its previous value.
        if(args != null && args.containsKey("sensor_id")){
            sensorId =  args.getInt("sensor_id");
            reloadSensor();

            AppReporter.logPageView(app, "accessory_details", "sensorId="+sensorId);
            return (SensorDetailsView)screen;
        }

        return null;
    }

    @Override
    public void onPageDestroyed(){
        // Matches the registration in the constructor; a showing calibration dialog is dismissed
        // before the base teardown.
        Notifier.getInstance().removeObserver(this);
        if(calibrationDialog != null){
            if(calibrationDialog.isShowing()){
                calibrationDialog.dismiss();
            }
        }
        super.onPageDestroyed();
    }


    @Override
    public String[] getPermissions() {
        String[] strings = new String[1];
        strings[0]="/sensor/detail";
        return strings;
    }

    @Override
    public int getTimeoutSeconds(String pageKey){
        // 4 seconds instead of the base 90.
        return 4;
    }

}
