/*
 * Wraps an inflated domain_slide_view layout that holds a SensorSlideView and an empty-state view,
 * and feeds the slider through the inner SlideAdapter. The adapter lists one scenario entry at
 * position 0 when there are scenarios, then one entry per sensor. setItems must be called first:
 * it creates and installs the adapter, and updateItems, scrollToSensor, setState, removeState and
 * hideSensor fetch that adapter back from the slider to cast or notify it. The per-device actions
 * in states and the hiddenStates flags are handed to item views when they are bound, so each
 * change to them is followed by notifyDataSetChanged to rebind.
 */
package com.welvelia.android.homescope.view.screen2;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvelia.android.homescope.command.ShutterCommand;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.view.widget.AutomationSensorItemView;
import com.welvelia.android.homescope.view.widget.ScenarioSliderItemView;
import com.welvelia.android.homescope.view.widget.SensorSlideView;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class DomainSlideView {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DomainSlideView.class);

    private final View view;

    /**
     * Holds the last UP or DOWN action per device id; STOP, or a matching action passed to
     * removeState, removes the entry. The same map is passed to each sensor item when it is bound.
     */
    private final SparseArray<ShutterCommand.Action> states = new SparseArray<>();

    /**
     * The scenario item view receives this same instance in getScenarioView; this class only
     * deletes keys from it.
     */
    private final SparseBooleanArray hiddenStates = new SparseBooleanArray();

    private final SensorSlideView slideView;

    /**
     * Shown only while the adapter reports zero entries.
     */
    private final View emptyView;

    public DomainSlideView(Context context) {
        // With no parent, the layout is inflated without layout params from a container.
        this(context, null);
    }

    public DomainSlideView(Context context, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the caller must add getView() to its own hierarchy.
        view = inflater.inflate(R.layout.domain_slide_view, parent, false);
        slideView = (SensorSlideView) view.findViewById(R.id.domain_automation_slide);
        emptyView = view.findViewById(R.id.empty_view);
    }

    public View getView() {
        return view;
    }

    public void hideSensor(final int deviceID) {
        // Deletes the device's entry from hiddenStates, then rebinds every item so the scenario
        // view sees the change.
        hiddenStates.delete(deviceID);
        this.slideView.getAdapter().notifyDataSetChanged();
    }

    public void removeState(final int deviceID, final ShutterCommand.Action action) {
        // Enum values compare by identity, so the entry is only removed when the stored action is
        // the given one; with UP stored for device 7, removeState(7, DOWN) leaves it in place.
        if (action == states.get(deviceID)) {
            states.remove(deviceID);

            this.slideView.getAdapter().notifyDataSetChanged();
        }
    }

    public void updateItems(final List<Device> sensors, final List<Scenario> scenarios, final List<Ambiance> automations) {
        // The cast needs the adapter installed by setItems; before that there is none to fetch.
        final SlideAdapter adapter = (SlideAdapter) this.slideView.getAdapter();

        adapter.setSensors(sensors);

        adapter.setScenarios(scenarios);

        adapter.setAutomations(automations);

        // The lists are swapped on the existing adapter, while automationStates and the listeners
        // keep the values given to setItems.
        this.slideView.getAdapter().notifyDataSetChanged();

        emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    public void setItems(final List<Device> sensors, final List<Scenario> scenarios, final List<Ambiance> automations, final List<Ambiance> automationStates, final OnScenarioListener listener, final AutomationSensorItemView.SensorActionListener sensorListener) {
        // Each call builds a new adapter that replaces the previous one.
        final SlideAdapter adapter = new SlideAdapter(slideView.getContext(), sensors, scenarios, automations, automationStates, listener, sensorListener);

        this.slideView.setAdapter(adapter);

        emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    public void setNbEltShown(final int shown) {
        this.slideView.setNbEltShown(shown);
    }

    public void setState(final int deviceID, final ShutterCommand.Action action) {
        // A null action changes nothing.
        if (action != null) {
            switch (action) {
                case DOWN:
                case UP:
                    // UP and DOWN overwrite any action already stored for the device.
                    states.put(deviceID, action);

                    this.slideView.getAdapter().notifyDataSetChanged();
                    break;
                case STOP:
                    // STOP clears the device's entry whatever was stored.
                    states.remove(deviceID);

                    this.slideView.getAdapter().notifyDataSetChanged();
                    break;
                default:
                    // Any other action clears the entry only when it equals the stored one.
                    if (action == states.get(deviceID)) {
                        states.remove(deviceID);

                        this.slideView.getAdapter().notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    public void setWidth(final int width) {
        this.slideView.setWidth(width);
    }

    public void scrollToSensor(final int sensorID) {
        final int position;

        // Integer.MIN_VALUE asks for the first item. An unknown id also makes positionOfSensor
        // return Integer.MIN_VALUE, which is passed to scrollToItem unchanged.
        if (sensorID != Integer.MIN_VALUE) {
            final SlideAdapter adapter = (SlideAdapter) this.slideView.getAdapter();

            position = adapter.positionOfSensor(sensorID);
        } else {
            position = 0;
        }

        this.slideView.scrollToItem(position);
    }

    public interface OnSensorListener {
        void onSensorValueChanged(Device sensor, int value);

        void onSensorAutomationChanged(Device sensor, Ambiance automation);
    }

    /**
     * Adds sensor and scenario clicks to the sensor callbacks; it is handed to both kinds of item
     * view.
     */
    public interface OnScenarioListener extends OnSensorListener {
        void onSensorClicked(ShutterCommand command);
        void onScenarioClick(Scenario scenario);
    }

    /**
     * When scenarios is non-null and non-empty, position 0 is one entry for all scenarios and the
     * sensors follow, shifted by one; otherwise sensors start at 0.
     */
    public class SlideAdapter extends BaseAdapter {

        private final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SlideAdapter.class);

        private List<Device> sensors;
        private List<Scenario> scenarios;
        private List<Ambiance> automations;

        private final List<Ambiance> automationStates;
        private final ImageLoader imageLoader;

        private OnScenarioListener listener = null;

        private AutomationSensorItemView.SensorActionListener itemListener = null;

        public SlideAdapter(final Context context, final List<Device> sensors, final List<Scenario> scenarios, final List<Ambiance> automations, final List<Ambiance> automationStates, final OnScenarioListener listener, final AutomationSensorItemView.SensorActionListener itemListener) {
            super();
            this.sensors = sensors;
            this.scenarios = scenarios;
            this.automations = automations;
            this.automationStates = automationStates;
            this.listener = listener;
            this.itemListener = itemListener;
            // The image loader is fetched with the application context, not the context passed in.
            this.imageLoader = ImageLoaderFactory.getInstance(context.getApplicationContext());
        }

        private View getSensorView(final int position, View view, final ViewGroup parent) {
            final AutomationSensorItemView item;

            // A recycled view is reused only if it is a sensor item; otherwise a new one is
            // inflated.
            if (view != null && view instanceof AutomationSensorItemView) {
                item = (AutomationSensorItemView) view;
            } else {
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                item = (AutomationSensorItemView) inflater.inflate(R.layout.sensor_slider_item_automation, parent, false);
            }

            final Object element = getItem(position);

            // If the position holds no Device the item is returned without being bound.
            if (element instanceof Device) {
                final Device sensor = (Device) element;

                // The outer states map is passed directly, so rebinding picks up changes made by
                // setState.
                item.bindSensor(sensor, this.itemListener, this.listener, this.automations, this.automationStates, DomainSlideView.this.states, imageLoader);
            }

            return item;
        }

        private View getScenarioView(View view, final ViewGroup parent) {
            final ScenarioSliderItemView item;

            if (view != null && view instanceof ScenarioSliderItemView) {
                item = (ScenarioSliderItemView) view;
            } else {
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                item = (ScenarioSliderItemView) inflater.inflate(R.layout.scenario_slider_item, parent, false);
            }

            // A single scenario item receives the whole scenario list, matching the one slot
            // getCount gives them.
            item.setScenarios(this.scenarios, this.listener, hiddenStates);

            return item;
        }

        public int positionOfSensor(final int sensorID) {
            if (this.sensors != null) {
                for (int i = 0; i < this.sensors.size(); i += 1) {
                    final Device sensor = this.sensors.get(i);

                    if (sensor.deviceId == sensorID) {
                        // With a non-empty scenario list the scenario slot shifts sensors by one;
                        // a sensor at index 3 is therefore at position 4.
                        return i + (this.scenarios != null && !this.scenarios.isEmpty() ? 1 : 0);
                    }
                }
            }

            // Integer.MIN_VALUE signals that no sensor has this id.
            return Integer.MIN_VALUE;
        }

        public void setSensors(final List<Device> sensors) {
            this.sensors = sensors;
        }

        public void setScenarios(final List<Scenario> scenarios) {
            this.scenarios = scenarios;
        }

        public void setAutomations(final List<Ambiance> automations) {
            this.automations = automations;
        }

        @Override
        public int getCount() {
            int count = 0;

            // The scenarios take one slot together; two scenarios and three sensors give a count
            // of 4.
            if (this.scenarios != null && !this.scenarios.isEmpty()) {
                count += 1;
            }

            return count + (sensors != null ? sensors.size() : 0);
        }

        @Override
        public Object getItem(final int position) {
            int offset = 0;

            if (this.scenarios != null && !this.scenarios.isEmpty()) {
                if (position == 0) {
                    // The scenario slot returns the list itself rather than one scenario.
                    return scenarios;
                }

                offset += 1;
            }

            if (sensors != null && position < (sensors.size() + offset)) {
                return sensors.get(position - offset);
            }

            // Positions past the last sensor give null.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // Positions double as ids; -1 is returned only when both lists are null or empty.
            if ((this.sensors != null && !this.sensors.isEmpty()) || (this.scenarios != null && !this.scenarios.isEmpty())) {
                return position;
            }

            return -1;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a sensor item and type 1 the scenario item, matching getItemViewType.
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            int offset = 0;

            if (this.scenarios != null && !this.scenarios.isEmpty()) {
                if (position == 0) {
                    return 1;
                }

                offset = 1;
            }

            // Positions outside the sensor range give -1, which getView turns into a null view.
            return this.sensors != null && position < (sensors.size() + offset) ? 0 : -1;
        }

        @Override
        public View getView(final int position, final View view, final ViewGroup parent) {
            final View result;

            switch (getItemViewType(position)) {
                case 0:
                    // Sensor items are bound by position; the scenario item only needs the lists,
                    // so no position is passed.
                    result = getSensorView(position, view, parent);
                    break;
                case 1:
                    result = getScenarioView(view, parent);
                    break;
                default:
                    result = null;
                    break;
            }

            return result;
        }

    }

}
