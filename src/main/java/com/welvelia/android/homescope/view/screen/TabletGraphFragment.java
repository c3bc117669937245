/*
 * Tablet comfort graph page with two spinners, each choosing a sensor and one of its value types,
 * whose graph is requested for the slot of the same index. The arrays selectors, adapters,
 * selectedIds and selectedSubSensors run in parallel by slot, and each spinner carries its slot
 * index as tag. createGraphView builds them and may restore a selection from saved state;
 * onSensorsLoaded fills the spinners and picks a default when nothing is pending; refreshData and
 * onItemSelected request graph data per slot.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.model.ComfortIndicator;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.model.SensorValueType;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.view.adapter.SensorSpinnerAdapter;
import com.welvelia.android.homescope.view.screen2.ComfortGraphScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class TabletGraphFragment extends ComfortGraphPanel implements AdapterView.OnItemSelectedListener {

    private static final Logger LOG = LoggerFactory.getLogger(TabletGraphFragment.class);
    private Spinner[] selectors;
    private SensorSpinnerAdapter[] adapters;
    private int[] selectedIds;
    private SensorValueType[] selectedSubSensors;
    /**
     * True once a selection came from saved state or a default, so onSensorsLoaded does not
     * replace it.
     */
    private boolean selectionPending = false;

    public TabletGraphFragment(ActivityController controller, Bundle args) {
        super(controller, args);
    }

    /**
     * Puts the same sensor in both slots: slot 0 always shows temperature, slot 1 shows indicator,
     * or humidity when indicator is temperature. Example: indicator HUMIDITY gives temperature and
     * humidity, and indicator TEMPERATURE gives the same pair.
     */
    private void setDefaultSensors(int sensorId, SensorValueType indicator) {
        // select id
        selectedIds[0] = sensorId;
        selectedIds[1] = sensorId;
        // select subsensors, temperature
        selectedSubSensors[0] = SensorValueType.TEMPERATURE;
        selectedSubSensors[1] = SensorValueType.TEMPERATURE == indicator ? SensorValueType.HUMIDITY : indicator;
        selectionPending = true;
    }

    private void updateSpinners(List<Station> sensors) {
        for (int i = 0; i < selectors.length; i++) {
            adapters[i].setSensors(sensors);

            // For an empty sensor list the adapters are emptied but the stored selections are
            // kept.
            if (!sensors.isEmpty()) {
                int position = adapters[i].findSubsensorPosition(selectedIds[i], selectedSubSensors[i]);
                if (position > -1) {
                    selectors[i].setSelection(position);
                } else {
                    position = adapters[i].getEnabledPosition(i);
                    Station sensor = adapters[i].findSensorAt(position);
                    selectedIds[i] = sensor != null ? sensor.deviceId : -1;
                    ComfortIndicator indicator = adapters[i].getSubsensorAt(position);
                    selectedSubSensors[i] = indicator != null ? indicator.getType() : null;
                    selectors[i].setSelection(position);
                }
            }
        }
    }

    @Override
    protected void onSensorsLoaded(List<Station> sensors) {
        // The first station with a climate sensor becomes the default; if none has one, no default
        // is set and updateSpinners falls back per slot.
        if (!selectionPending) {
            for (Station sensor : sensors) {
                if (sensor.hasClimateSensor()) {
                    setDefaultSensors(sensor.deviceId, SensorValueType.TEMPERATURE);
                    break;
                }
            }
        }

        updateSpinners(sensors);
    }

    @Override
    public boolean isTablet() {
        return true;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater layoutInflater, ViewGroup viewGroup, String s, Bundle bundle) {
        return createGraphView(layoutInflater, viewGroup, s, bundle);
    }

    @Override
    public ComfortGraphScreen createGraphView(LayoutInflater layoutInflater, ViewGroup viewGroup, String s, Bundle state) {
        super.createGraphView(layoutInflater, viewGroup, s, state);
        setFullscreen(false);
        ((Domwatch) activity).getViewModel().selectSection(HomeDomain.COMFORT);

        // Exactly two slots; every per-slot array is sized from selectors so the lengths stay
        // equal.
        selectors = new Spinner[2];
        selectors[0] = (Spinner) ((ComfortGraphScreen) screen).getView().findViewById(R.id.graph_selector_0);
        selectors[1] = (Spinner) ((ComfortGraphScreen) screen).getView().findViewById(R.id.graph_selector_1);
        adapters = new SensorSpinnerAdapter[selectors.length];
        selectedIds = new int[selectors.length];
        selectedSubSensors = new SensorValueType[selectors.length];

        for (int i = 0; i < selectors.length; i++) {
            adapters[i] = new SensorSpinnerAdapter();
            selectors[i].setAdapter(adapters[i]);
            selectors[i].setOnItemSelectedListener(this);
            selectors[i].setTag(i);
        }
        // A fresh view starts with no pending selection, so only the saved state below can preset
        // one.
        selectionPending = false;
        // Both keys must be present; the sensor id and the sub-sensor's display name are then
        // applied through setDefaultSensors.
        if (state != null && state.containsKey("sensors") && state.containsKey("subSensors")) {
            setDefaultSensors(state.getInt("sensors"), SensorValueType.fromDisplayName(state.getString("subSensors")));
        }

        return (ComfortGraphScreen) screen;
    }

    @Override
    protected void refreshData() {
        // Requests one graph per slot with the current selection, which may be -1 and null after
        // updateSpinners found nothing.
        for (int i = 0; i < selectedIds.length; i++) {
            requestGraphData(i, selectedIds[i], selectedSubSensors[i]);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View des, int position, long id) {
        SensorSpinnerAdapter adapter = (SensorSpinnerAdapter) parent.getAdapter();

        // only sub-sensor rows trigger a graph request
        if (adapter.getItemType(position) == 1) {
            int index = (Integer) parent.getTag();
            ComfortIndicator indicator = adapter.getSubsensorAt(position);
            selectedSubSensors[index] = indicator != null ? indicator.getType() : null;
            Station sensor = adapter.findSensorAt(position);
            selectedIds[index] = sensor != null ? sensor.deviceId : -1;
            if (sensor != null) {
                requestGraphData(index, sensor.deviceId, selectedSubSensors[index]);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
