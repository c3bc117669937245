/*
 * A camera settings panel: onFinishInflate finds the switches and the calibrate button and
 * attaches two shared listeners. bindSettings fills the controls from a Camera2, and the listeners
 * forward user changes to the registered CameraSettingsListener together with the bound camera.
 * The updating flag is true while bindSettings runs, which silences the callbacks that its
 * setChecked calls trigger, so only user changes reach the listener. The caller's flag decides
 * whether the detection-active row is shown, and legacy models hide the calibrate button and the
 * scan row.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.theme.widget.SFRSwitch;

import pt.meo.android.smarthome.R;

public class CameraSettingsView extends LinearLayout {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CameraSettingsView.class);

    private SFRSwitch ledActiveSwitch;

    // Layout mis à disposition pour les caméras qui le supporte ...
    private LinearLayout scanLayout;

    private SFRSwitch scanOnDetectionSwitch;

    private SFRSwitch rec24Switch;

    private View activeLayout;

    private SFRSwitch detectionActiveSwitch;

    private Button calibrateButton;

    private SFRSwitch petDetectionSwitch;

    private CameraSettingsListener listener;

    /**
     * The camera passed to every callback; it is null until bindSettings runs.
     */
    private Camera2 settings;

    private SFRSwitch flipSwitch;

    /**
     * Handles only the calibrate button, which reports onDeviceSelected. Clicks are dropped while
     * no listener is set or a bind is in progress.
     */
    private final View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(final View ctrl) {
            if (null != listener && !updating) {
                switch (ctrl.getId()) {
                    case R.id.settings_camera_item_calibrate_btn:
                        listener.onDeviceSelected(settings);
                        break;
                }
            }
        }
    };

    /**
     * Each switch id maps to one callback, and any other id is ignored.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton ctrl, final boolean isChecked) {
            if (null != listener && !updating) {
                switch (ctrl.getId()) {
                    case R.id.led_active:
                        listener.onLedActiveChanged(settings, isChecked);
                        break;
                    case R.id.scan_on_detection:
                        listener.onScanOnDetectionChanged(settings, isChecked);
                        break;
                    case R.id.rec_24:
                        listener.onRec24Changed(settings, isChecked);
                        break;
                    case R.id.detection_active:
                        listener.onDetectionActiveChanged(settings, isChecked);
                        break;
                    case R.id.settings_camera_pet_detection:
                        listener.onPetDetectionChanged(settings, isChecked);
                        break;
                    case R.id.settings_camera_flip:
                        listener.onFlipChanged(settings, isChecked);
                        break;
                }
            }
        }
    };

    public CameraSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Read by both listeners above; it is true only between the start and end of bindSettings.
     */
    private boolean updating = false;

    public void bindSettings(boolean displayActiveLayout, Camera2 camera) {
        this.updating = true;
        this.settings = camera;
        // The mapping is fixed here: led from isMotion, rec24 from isRecording24h, flip from
        // isFavourite and pet detection from isPersonAlarm.
        ledActiveSwitch.setChecked(camera.isMotion());
        rec24Switch.setChecked(camera.isRecording24h());
        flipSwitch.setChecked(camera.isFavourite());
        petDetectionSwitch.setChecked(camera.isPersonAlarm());
        if (displayActiveLayout) {
            activeLayout.setVisibility(View.VISIBLE);
            // Updated only when the row is shown; a hidden row keeps its earlier checked state.
            detectionActiveSwitch.setChecked(camera.isDayAlarm());
        } else {
            activeLayout.setVisibility(View.GONE);
        }
        if (camera.isLegacyModel()) {
            calibrateButton.setVisibility(View.GONE);
            scanLayout.setVisibility(View.GONE);
        } else {
            calibrateButton.setVisibility(View.VISIBLE);
            scanLayout.setVisibility(View.VISIBLE);
            // The scan switch is set only for non-legacy cameras; for legacy models it keeps its
            // earlier state while hidden.
            scanOnDetectionSwitch.setChecked(camera.isAccessPoint());
        }

        // Cleared only after every setChecked call, so later user toggles are reported.
        updating = false;
    }

    @Override
    public void onFinishInflate() {
        // Must run before bindSettings, which uses every field set here.
        super.onFinishInflate();
        this.ledActiveSwitch = (SFRSwitch) findViewById(R.id.led_active);
        this.scanLayout = (LinearLayout) findViewById(R.id.settings_camera_item_scan_layout);
        this.scanOnDetectionSwitch = (SFRSwitch) findViewById(R.id.scan_on_detection);
        this.rec24Switch = (SFRSwitch) findViewById(R.id.rec_24);
        this.activeLayout = findViewById(R.id.settings_camera_item_active_layout);
        this.detectionActiveSwitch = (SFRSwitch) findViewById(R.id.detection_active);
        this.calibrateButton = (Button) findViewById(R.id.settings_camera_item_calibrate_btn);
        this.petDetectionSwitch = (SFRSwitch) findViewById(R.id.settings_camera_pet_detection);
        this.flipSwitch = (SFRSwitch) findViewById(R.id.settings_camera_flip);
        this.ledActiveSwitch.setOnCheckedChangeListener(checkedListener);
        this.rec24Switch.setOnCheckedChangeListener(checkedListener);
        this.detectionActiveSwitch.setOnCheckedChangeListener(checkedListener);
        this.calibrateButton.setOnClickListener(clickListener);
        this.scanOnDetectionSwitch.setOnCheckedChangeListener(checkedListener);
        this.petDetectionSwitch.setOnCheckedChangeListener(checkedListener);
        this.flipSwitch.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * @param listener listener notified of settings changes
     */
    public void setOnCameraSettingsChangedListener(CameraSettingsListener listener) {
        // A null listener is allowed; both listeners check for it before calling.
        this.listener = listener;
    }

    public interface CameraSettingsListener {
        /**
         * Notify background of user action
         *
         * @param camera device selected
         */
        void onDeviceSelected(Camera2 camera);

        /**
         * Notify background of user action
         *
         * @param camera  device selected
         * @param checked status
         */
        void onLedActiveChanged(Camera2 camera, boolean checked);

        /**
         * Notify background of user action
         *
         * @param camera  device selected
         * @param checked status
         */
        void onScanOnDetectionChanged(Camera2 camera, boolean checked);

        /**
         * Notify background of user action
         *
         * @param camera  device selected
         * @param checked status
         */
        void onRec24Changed(Camera2 camera, boolean checked);

        /**
         * Notify background of user action
         *
         * @param camera  device selected
         * @param checked status
         */
        void onPetDetectionChanged(Camera2 camera, boolean checked);

        /**
         * Called when the flip switch changes; bindSettings fills that switch from isFavourite.
         */
        void onFlipChanged(Camera2 camera, boolean checked);

        /**
         * Notify background of user action
         *
         * @param camera  device selected
         * @param checked status
         */
        void onDetectionActiveChanged(Camera2 camera, boolean checked);
    }


}
