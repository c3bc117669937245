/*
 * A list row that shows one automation item: after inflation it looks up its child controls, and
 * then bindSensor or bindScenario hides every control and shows only those that fit the bound
 * item. For a sensor, the device type decides which controls appear: on/off, shutter, wall switch
 * or hue. Their click listeners share the caller's SparseArray of actions keyed by device id, so
 * an action recorded by a click is seen by later clicks and by later binds of the same row. For a
 * scenario, the play button records its selection in the caller's SparseBooleanArray. The hue
 * controls link an ambiance spinner and a brightness seek bar: releasing the bar moves the spinner
 * to a manual ambiance, and picking a named ambiance moves the bar. onFinishInflate must run
 * before either bind method, because both use the fields it fills.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvelia.android.homescope.command.AutomationIconHolder;
import com.welvelia.android.homescope.command.ShutterCommand;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.DeviceStatus;
import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.view.adapter.AmbianceSpinnerAdapter;
import com.welvelia.android.homescope.view.screen2.DomainSlideView;
import com.welvelia.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

public class AutomationSensorItemView extends LinearLayout {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AutomationSensorItemView.class);

    private TextView title;

    /**
     * Type icon
     */
    private LoadableImageView icon;

    private View onOffGroup;

    private ImageView onOffAction;

    private TextView description;

    private View shutterGroup;

    private View switchGroup;

    private ImageView switchOn;

    private ImageView switchOff;

    /**
     * Group view. May be absent from the layout.
     */
    private View hueGroup;

    private Spinner hueSpinner;

    /**
     * May be absent from the layout.
     */
    private AppCompatSeekBar hueBrightness;

    /**
     * The current sensor associated with a scenario.
     */
    private Device sensor;

    public AutomationSensorItemView(Context context) {
        super(context);
    }

    public AutomationSensorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets visibility so a recycled row shows nothing from its previous binding. hueGroup and
     * hueBrightness are null-checked because the layout may omit them; the other views are used
     * directly, so the layout must contain them.
     */
    private void hideControls() {
        title.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
        onOffGroup.setVisibility(View.GONE);
        shutterGroup.setVisibility(View.GONE);
        switchGroup.setVisibility(View.GONE);
        if (hueGroup != null) {
            hueGroup.setVisibility(View.GONE);
        }
        hueSpinner.setVisibility(View.GONE);
        if (hueBrightness != null) {
            hueBrightness.setVisibility(View.GONE);
        }
    }

    /**
     * The button is selected when the recorded action is ON or the device is powered, so action
     * OFF with sensorState true is still selected. The text then uses the _off string when
     * selected and the _on string otherwise. For example, action null and sensorState false give
     * an unselected button with the _on text.
     */
    private static void updateOnOffControls(ImageView btn, TextView txt, ShutterCommand.Action action, boolean sensorState) {
        btn.setImageResource(R.drawable.btn_on_off);
        boolean btnState = (action != null && ShutterCommand.Action.ON == action) || sensorState;
        btn.setSelected(btnState);
        if (btnState) {
            txt.setText(R.string.domain_automation_dimmer_off);
        } else {
            txt.setText(R.string.domain_automation_dimmer_on);
        }
    }

    /**
     * Intialize Ambiance spinner with a standard adapter.
     * The current effects of the hue is presented as the current Ambiance.
     * If the current hue value is unset, we add a 'fake' selection
     * from the current hue.
     *
     * @param hueValue  the current value set inside the Hue bulb.
     * @param ambiances the list of available ambiances associated with the scenario.
     */
    private void setupHueSpinner(final Ambiance hueValue, final List<Ambiance> ambiances) {
        List<Ambiance> objects = new ArrayList<>();
        objects.addAll(ambiances);
        AmbianceSpinnerAdapter adapter = new AmbianceSpinnerAdapter(getContext(), objects);
        // A manual entry is added only for an unset hue value, so that the spinner can show it;
        // indexOfAmbiance below is then run on the adapter that includes it.
        if (hueValue.isUnset()) {
            adapter.addManualAmbiance(hueValue);
        }
        hueSpinner.setAdapter(adapter);
        final int pos = adapter.indexOfAmbiance(hueValue);
        // If no entry matches, -1 comes back and the spinner keeps its default selection.
        if (pos != -1) {
            hueSpinner.setSelection(pos);
        }
    }

    /**
     * Intialize Ambiance/hue spinner with a standard adapter.
     * The current effects of the lux is presented as the current Ambiance.
     * If there aren't any Ambiance that match (brightness) and the current value is unset,
     * we add a 'fake' selection from the current lux value.
     *
     * @param hueValue      the current value set inside the Hue bulb.
     * @param hueAmbiances  the list of available ambiances associated with the scenario.
     */
    private void setupHueLuxSpinner(final Ambiance hueValue, final List<Ambiance> hueAmbiances) {
        List<Ambiance> objects = new ArrayList<>();
        objects.addAll(hueAmbiances);
        AmbianceSpinnerAdapter adapter = new AmbianceSpinnerAdapter(getContext(), objects);
        // Match on brightness only.
        int pos = -1;
        // Matches on brightness alone, and the first equal entry wins. For example, brightnesses
        // [20, 50, 50] with a sensor at 50 give pos 1.
        for (int idx = 0, size = hueAmbiances.size(); idx < size; idx++) {
            final Ambiance ambiance = hueAmbiances.get(idx);
            if (hueValue.getBrightness() == ambiance.getBrightness()) {
                pos = idx;
                break;
            }
        }
        // The manual entry is added only when nothing matched, so pos, an index into hueAmbiances,
        // still matches the adapter position it is used with below.
        if (pos < 0 && hueValue.isUnset()) {
            adapter.addManualAmbiance(hueValue);
        }
        hueSpinner.setAdapter(adapter);
        if (pos >= 0) {
            hueSpinner.setSelection(pos);
        }
    }

    private void setCommonSensorData(Device sensor) {
        // A null sensor leaves the title hidden and keeps the previously stored sensor.
        if (sensor != null) {
            this.sensor = sensor;
            title.setText(sensor.getName());
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Create the UI for a sensor and its associated command.
     * @param sensor     the sensor for which a command is associated.
     * @param sensorListener the click listener.
     * @param listener   the scenario listener.
     * @param hueAmbiances the ambiances registered inside the automation (for hue sensor).
     * @param luxAmbiances the ambiances registered inside the automation (for lux sensor).
     * @param actions    the actions previously selected inside the scenario.
     * @param imageLoader the image loader used to load sensor type icon.
     */
    public void bindSensor(final Device sensor, final SensorActionListener sensorListener, final DomainSlideView.OnScenarioListener listener,
            final List<Ambiance> hueAmbiances, final List<Ambiance> luxAmbiances,
            final SparseArray<ShutterCommand.Action> actions,
            final ImageLoader imageLoader) {
        // Read before any view changes. It is null when no action has been recorded yet for this
        // device id.
        final ShutterCommand.Action action = actions.get(sensor.deviceId);
        hideControls();
        setCommonSensorData(sensor);

        final int iconResId = DeviceType.statusIconFor(sensor);
        final int enabledResId = DeviceType.backgroundIconFor(sensor);

        final AutomationIconHolder iconHolder = new AutomationIconHolder(this.icon);
        // The enabled tint is only applied when the device is not in alert.
        final boolean isAlert = sensor.getStatus() == DeviceStatus.UNREACHABLE || sensor.getStatus() == DeviceStatus.UNKNOWN;
        iconHolder.setAlertIcon(isAlert);
        if (!isAlert) {
            iconHolder.setTinted(DeviceType.isEnabledFor(sensor));
        }
        // Active devices get two layers, a tinted background and a foreground. Inactive devices
        // get only the foreground layer, built from the status text.
        if (sensor.isActive()) {
            iconHolder.addTarget(R.id.automation_tint_background_layer, sensor.getLocalizedIconBm(getContext()), enabledResId);
            iconHolder.addTarget(R.id.automation_foreground_layer, sensor.getLocalizedIconOnOff(getContext()), iconResId);
        } else {
            iconHolder.addTarget(R.id.automation_foreground_layer, sensor.getStatusText(getContext()), iconResId);
        }
        // Runs after every target is added, so both layers load together.
        iconHolder.loadImages(imageLoader);

        icon.setVisibility(View.VISIBLE);

        icon.setFocusable(sensor.getType() == DeviceType.HUE_BULB);

        // Replaces any earlier row click listener. A null sensorListener turns the click into a
        // no-op.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (sensorListener != null) {
                    sensorListener.onSensorClicked(sensor);
                }
            }
        });


        // One listener serves every control of this bind. It dispatches on the clicked view's id
        // and writes into the shared actions array.
        OnClickListener sensorControlClickListener = new SensorControlClickListener(sensor, listener, actions);

        switch (sensor.getType()) {
        case ON_OFF_PLUG:
        case ON_OFF_SWITCH:
            // A power state of 1 is treated as on. The LED_BULB case below does the same work.
            updateOnOffControls(onOffAction, description, action, sensor.getPowerState() == 1);
            onOffGroup.setVisibility(View.VISIBLE);
            onOffAction.setOnClickListener(sensorControlClickListener);
            description.setVisibility(View.VISIBLE);
            break;
        case LED_BULB:
            updateOnOffControls(onOffAction, description, action, (sensor.getPowerState() == 1));
            onOffGroup.setVisibility(View.VISIBLE);
            onOffAction.setOnClickListener(sensorControlClickListener);
            description.setVisibility(View.VISIBLE);
            break;
        case HUE_LUX: {
            if (hueGroup != null) {
                hueGroup.setVisibility(View.VISIBLE);
            }
            Ambiance hueValue = sensor.getAmbiance();
            final int brightness = hueValue.getBrightness();
            // Default tint color for the lux sensor.
            int tintColor = Ambiance.withAlpha(ContextCompat.getColor(getContext(), R.color.home_color_hue_lux_def), brightness);
            iconHolder.setTintColor(tintColor);

            hueSpinner.setVisibility(View.VISIBLE);
            // With a null list the spinner is shown but gets no adapter here, so it keeps whatever
            // adapter it had from before.
            if (luxAmbiances != null ) {
                setupHueLuxSpinner(hueValue, luxAmbiances);
            }
            if (hueBrightness != null) {
                hueBrightness.setVisibility(View.VISIBLE);
                hueBrightness.setProgress(brightness);
                // Created after the spinner setup because the listener reads the spinner's adapter
                // in its constructor.
                hueBrightness.setOnSeekBarChangeListener(new BrightnessSeekBarListener(hueSpinner, sensor, listener));
            }
            // Set after the selection is made. If Spinner reports that initial selection,
            // HueSpinnerListener does not notify when the item equals the sensor's current
            // ambiance.
            hueSpinner.setOnItemSelectedListener(new HueSpinnerListener(hueBrightness, sensor, listener));
            break;
        }
        case HUE_BULB: {
            if (hueGroup != null) {
                hueGroup.setVisibility(View.VISIBLE);
            }
            // Unlike HUE_LUX, the tint comes from the ambiance's blended colour, and the spinner
            // matches a whole ambiance rather than brightness alone.
            Ambiance hueValue = sensor.getAmbiance();
            // Update tint color for hue bulb
            final int tintColor = hueValue.getBlendedColor();
            iconHolder.setTintColor(tintColor);

            hueSpinner.setVisibility(View.VISIBLE);
            if (hueAmbiances != null ) {
                setupHueSpinner(hueValue, hueAmbiances);
            }
            if (hueBrightness != null) {
                hueBrightness.setVisibility(View.VISIBLE);
                hueBrightness.setProgress(hueValue.getBrightness());
                hueBrightness.setOnSeekBarChangeListener(new BrightnessSeekBarListener(hueSpinner, sensor, listener));
            }
            hueSpinner.setOnItemSelectedListener(new HueSpinnerListener(hueBrightness, sensor, listener));
            break;
        }
        case SHUTTER_COMMAND:
        case SHUTTER_COMMAND_ZED: {
            shutterGroup.setVisibility(View.VISIBLE);

            // A new holder is made on each bind and stored as a tag on all three buttons, so a
            // click on any one of them can update the selection of all three.
            ShutterHandler handler = new ShutterHandler();

            handler.downButton = (ImageView) findViewById(R.id.sensor_control_shutter_down);
            handler.downButton.setOnClickListener(sensorControlClickListener);
            handler.downButton.setTag(R.id.SensorSliderItemView_shutterHandler, handler);

            handler.stopButton = (ImageView) findViewById(R.id.sensor_control_shutter_stop);
            handler.stopButton.setOnClickListener(sensorControlClickListener);
            handler.stopButton.setTag(R.id.SensorSliderItemView_shutterHandler, handler);

            handler.upButton = (ImageView) findViewById(R.id.sensor_control_shutter_up);
            handler.upButton.setOnClickListener(sensorControlClickListener);
            handler.upButton.setTag(R.id.SensorSliderItemView_shutterHandler, handler);

            // Shows the recorded action. A null action leaves all three buttons unselected.
            handler.setState(action);
            break;
        }
        case WALL_SWITCH: {
            switchGroup.setVisibility(View.VISIBLE);
            switchOn.setOnClickListener(sensorControlClickListener);
            switchOff.setOnClickListener(sensorControlClickListener);

            // Selection reflects only the recorded action, not the power state. With no action,
            // neither button is selected.
            switchOn.setSelected(action == ShutterCommand.Action.ON);
            switchOff.setSelected(action == ShutterCommand.Action.OFF);
            break;
        }
        }
    }

    /**
     * (Scene only)
     * Create the UI for the cases to start this type of scenario.
     */
    public void bindScenario(final Scenario scenario, final DomainSlideView.OnScenarioListener listener, SparseBooleanArray previousSelections) {
        // SparseBooleanArray.get gives false for an id that was never stored.
        final boolean isSelected = previousSelections.get(scenario.scenarioId);
        hideControls();
        // Replaces the sensor click listener a recycled row may still hold, so a click no longer
        // reports a stale sensor.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing to do.
            }
        });
        title.setText(scenario.getName());
        title.setVisibility(View.VISIBLE);
        // The icon is a fixed drawable tinted with the theme colour, not loaded through the image
        // loader.
        icon.getImageView().setImageResource(R.drawable.icn_scenario);
        icon.getImageView().setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_home_color));
        icon.setVisibility(View.VISIBLE);
        onOffAction.setImageResource(R.drawable.btn_play);
        onOffAction.setSelected(isSelected);
        onOffAction.setOnClickListener(new ScenarioClickListener(scenario, listener, previousSelections));
        onOffGroup.setVisibility(View.VISIBLE);
        description.setText(R.string.domain_automation_scenario_play);
    }

    /**
     * @return the current Sensor.
     */
    public Device getSensor() {
        // Returns the last non-null device passed to bindSensor, or null if there was none.
        return this.sensor;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.sensor_item_automation_title);
        icon = (LoadableImageView) findViewById(R.id.sensor_item_automation_icon);
        onOffGroup = findViewById(R.id.sensor_control_on_off_group);
        onOffAction = (ImageView) findViewById(R.id.sensor_control_on_off_action);
        description = (TextView) findViewById(R.id.sensor_control_on_off_desc);
        shutterGroup = findViewById(R.id.sensor_control_shutter_group);
        switchGroup = findViewById(R.id.sensor_control_switch_group);
        switchOn = (ImageView) findViewById(R.id.sensor_control_switch_on);
        switchOff = (ImageView) findViewById(R.id.sensor_control_switch_off);
        hueGroup = findViewById(R.id.sensor_control_hue_group);
        hueSpinner = (Spinner) findViewById(R.id.sensor_control_hue_ambiance_spinner);
        hueBrightness = (AppCompatSeekBar) findViewById(R.id.sensor_control_hue_brightness);
    }

    public interface SensorActionListener {
        /**
         * Called when the item has been clicked.
         *
         * @param sensor the sensor associated with the action.
         */
        void onSensorClicked(Device sensor);
    }

    /**
     * Click listener for controls associated to sensors (Sensor tile).
     */
    private static class SensorControlClickListener implements OnClickListener {

        private final Device sensor;

        private final DomainSlideView.OnScenarioListener listener;

        /**
         * The caller's array, which bindSensor also reads; entries written here persist across
         * rebinds.
         */
        private final SparseArray<ShutterCommand.Action> actions;

        public SensorControlClickListener(Device sensor, DomainSlideView.OnScenarioListener listener, SparseArray<ShutterCommand.Action> actions) {
            this.sensor = sensor;
            this.listener = listener;
            this.actions = actions;
        }

        @Override
        public void onClick(final View ctrl) {
            // With no listener, nothing is sent and no action is recorded.
            if (null != listener) {
                final ShutterCommand.Action action = actions.get(sensor.deviceId);
                ShutterCommand cmd = null;
                switch (ctrl.getId()) {
                    case R.id.sensor_control_on_off_action:
                        // The toggle works only while no action is recorded. For example, with
                        // power state 0, the first click sends forOn, selects the button and
                        // records ON; a second click then finds ON and does nothing.
                        if (action == null) {
                            // Toggle
                            if (sensor.getPowerState() == 1) {
                                cmd = ShutterCommand.forOff(sensor);
                            } else {
                                cmd = ShutterCommand.forOn(sensor);
                            }
                            // Selection is set to the opposite of the current power state,
                            // matching the command just chosen.
                            ctrl.setSelected(sensor.getPowerState() != 1);
                        }
                        break;
                    // Shutter buttons send a command even when an action is already recorded, and
                    // each click moves the selection through the shared handler.
                    case R.id.sensor_control_shutter_down:
                        cmd = ShutterCommand.forDown(sensor);
                        ShutterHandler stateHolder = (ShutterHandler) ctrl.getTag(R.id.SensorSliderItemView_shutterHandler);
                        if (stateHolder != null) {
                            stateHolder.setState(ShutterCommand.Action.DOWN);
                        }
                        break;
                    case R.id.sensor_control_shutter_stop:
                        cmd = ShutterCommand.forStop(sensor);
                        stateHolder = (ShutterHandler) ctrl.getTag(R.id.SensorSliderItemView_shutterHandler);
                        if (stateHolder != null) {
                            stateHolder.setState(ShutterCommand.Action.STOP);
                        }
                        break;
                    case R.id.sensor_control_shutter_up:
                        cmd = ShutterCommand.forUp(sensor);
                        stateHolder = (ShutterHandler) ctrl.getTag(R.id.SensorSliderItemView_shutterHandler);
                        if (stateHolder != null) {
                            stateHolder.setState(ShutterCommand.Action.UP);
                        }
                        break;
                    case R.id.sensor_control_switch_off:
                        // Sends only while nothing is recorded. Only the clicked button is
                        // selected; the other one is left as it was.
                        if (action == null) {
                            cmd = ShutterCommand.forOff(sensor);
                            ctrl.setSelected(true);
                        }
                        break;
                    case R.id.sensor_control_switch_on:
                        if (action == null) {
                            cmd = ShutterCommand.forOn(sensor);
                            ctrl.setSelected(true);
                        }
                        break;
                }
                if (cmd != null) {
                    // The action stored is the one the command carries, and it is recorded before
                    // the listener is told.
                    this.actions.put(sensor.deviceId, cmd.getAction());
                    listener.onSensorClicked(cmd);
                }
            }
        }
    }

    /**
     * Click listener for controls associated to a scenario.
     */
    private static class ScenarioClickListener implements OnClickListener {

        private final Scenario scenario;

        private final DomainSlideView.OnScenarioListener listener;

        private final SparseBooleanArray previousSelections;

        public ScenarioClickListener(Scenario scenario, DomainSlideView.OnScenarioListener listener, SparseBooleanArray previousSelections) {
            this.scenario = scenario;
            this.listener = listener;
            this.previousSelections = previousSelections;
        }

        @Override
        public void onClick(final View ctrl) {
            if (null != listener && !previousSelections.get(scenario.scenarioId)) {
                ctrl.setSelected(true);
                previousSelections.put(scenario.scenarioId, true);
                listener.onScenarioClick(scenario);
            }
        }
    }

    /**
     * Holder class for the various state of shutters.
     * <p/>
     * Action has been selected: Stop or down or up.
     */
    private static class ShutterHandler {

        public ImageView downButton;

        public ImageView stopButton;

        public ImageView upButton;

        /**
         * Selects only the button matching the action and clears the others. A null action, or any
         * other action such as ON, clears all three.
         */
        public void setState(ShutterCommand.Action action) {
            if (downButton != null) {
                downButton.setSelected(ShutterCommand.Action.DOWN == action);
            }
            if (stopButton != null) {
                stopButton.setSelected(ShutterCommand.Action.STOP == action);
            }
            if (upButton != null) {
                upButton.setSelected(ShutterCommand.Action.UP == action);
            }
        }
    }

    /**
     * Listener on the brightness seek bar.
     * Switches the spinner to a manual ambiance and notifies the new brightness.
     */
    private static class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        private final Spinner spinner;

        /**
         * Captured when the listener is built, so it is the adapter set on the spinner before
         * construction.
         */
        private final AmbianceSpinnerAdapter adapter;

        private final Device sensor;

        private final DomainSlideView.OnScenarioListener listener;

        public BrightnessSeekBarListener(Spinner spinner, Device sensor, DomainSlideView.OnScenarioListener listener) {
            this.sensor = sensor;
            this.listener = listener;
            this.spinner = spinner;
            this.adapter = (AmbianceSpinnerAdapter) spinner.getAdapter();
        }

        /**
         * If a named ambiance is selected, a copy with id -1 is added as a manual entry and
         * position 0 is selected. The listener is then told only if the value differs from the
         * sensor's stored brightness. For example, with a stored brightness of 40, releasing at 40
         * sends nothing, while releasing at 70 calls onSensorValueChanged(sensor, 70).
         */
        public void applyBrightness(int lightPct) {
            final Ambiance currentAmbiance = (Ambiance) spinner.getSelectedItem();
            if (currentAmbiance != null && !currentAmbiance.isUnset()) {
                // Replace current selection with an Unset Ambiance.
                final Ambiance ambiance = new Ambiance(currentAmbiance);
                ambiance.setAmbianceId(-1L);
                adapter.addManualAmbiance(ambiance);
                adapter.notifyDataSetChanged();
                spinner.setSelection(0);
            }
            if (null != listener) {
                // Notify only when the brightness differs from the current one.
                final int currentBrightness = sensor.getAmbiance().getBrightness();
                if (currentBrightness != lightPct) {
                    listener.onSensorValueChanged(sensor, lightPct);
                }
            }
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Nothing to do.
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            // Nothing to do.
        }

        /**
         * Acts only on release, so dragging sends no intermediate values, and programmatic
         * setProgress calls send nothing at all.
         */
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            applyBrightness(seekBar.getProgress());
        }

    }

    /**
     * Listener on the spinner selection.
     * Update the progress of the linked seek bar and notify the listener.
     */
    private static class HueSpinnerListener implements AdapterView.OnItemSelectedListener {

        private final Device sensor;

        private final DomainSlideView.OnScenarioListener listener;

        private final AppCompatSeekBar seekBar;

        public HueSpinnerListener(AppCompatSeekBar seekBar, Device sensor, DomainSlideView.OnScenarioListener listener) {
            this.sensor = sensor;
            this.listener = listener;
            this.seekBar = seekBar;
        }

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            final Ambiance selectedItem = (Ambiance) parent.getItemAtPosition(position);
            if (!selectedItem.isUnset()) {
                if (seekBar != null) {
                    seekBar.setProgress(selectedItem.getBrightness());
                }
                if (null != listener && !selectedItem.equals(sensor.getAmbiance())) {
                    listener.onSensorAutomationChanged(sensor, selectedItem);
                }
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
            // Nothing to do.
        }
    }

}
