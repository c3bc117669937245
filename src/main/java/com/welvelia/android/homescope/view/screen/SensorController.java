/*
 * Adds a sensor picker to the comfort graph page inherited from ComfortGraphPanel. createGraphView
 * puts a Spinner backed by SensorSpinnerAdapter into the action bar and reads the starting sensor
 * id and sub-sensor type from the arguments. When the station list arrives, onSensorsLoaded
 * selects that pair, or falls back to the first enabled entry and adopts its ids. sensorId and
 * subSensor are the shared state: refreshData and onItemSelected both request graph data for them,
 * and choosing a type 1 entry updates them.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.model.ComfortIndicator;
import com.welvelia.android.homescope.model.SensorValueType;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.view.adapter.SensorSpinnerAdapter;
import com.welvelia.android.homescope.view.screen2.ComfortGraphScreen;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SensorController extends ComfortGraphPanel implements AdapterView.OnItemSelectedListener {

    private static final Logger LOG = LoggerFactory.getLogger(SensorController.class);

    private SensorSpinnerAdapter sensorAdapter;
    private Spinner sensorSpinner;
    /**
     * -1 when no station backs the chosen entry; 0 before arguments or a selection set it.
     */
    private int sensorId;
    private SensorValueType subSensor;

    public SensorController(ActivityController activity, Bundle arguments) {
        super(activity, arguments);
    }

    @Override
    protected void onSensorsLoaded(List<Station> stations) {
        sensorAdapter.setSensors(stations);
        // A result of -1 or lower means the requested pair is not in the loaded list.
        int position = sensorAdapter.findSubsensorPosition(sensorId, subSensor);
        if (position > -1) {
            sensorSpinner.setSelection(position);
        } else {
            position = 0;
            // The fallback starts the search at position 0; getEnabledPosition turns that into the
            // entry to show, and both ids are taken from that same entry.
            position = sensorAdapter.getEnabledPosition(position);
            Station s = sensorAdapter.findSensorAt(position);
            sensorId = (s != null) ? s.deviceId : -1;
            ComfortIndicator ci = sensorAdapter.getSubsensorAt(position);
            subSensor = (ci != null) ? ci.getType() : null;
            sensorSpinner.setSelection(position);
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        return createGraphView(inflater, container, assignedUrl, arguments);
    }



    @Override
    public ComfortGraphScreen createGraphView(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        super.createGraphView(inflater, container, assignedUrl, arguments);

        sensorAdapter = new SensorSpinnerAdapter();

        // Inflated without a parent because the action bar takes it as its custom view, which
        // replaces the title.
        View sensorLayout = View.inflate(activity, R.layout.sensor_spinner_view_actionbar, null);

        sensorSpinner = (Spinner) sensorLayout.findViewById(R.id.nav_spin);

        ActionBar actionBar = ((Domwatch) host).getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(sensorLayout);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        sensorSpinner.setAdapter(sensorAdapter);
        sensorSpinner.setOnItemSelectedListener(this);

        if (arguments != null) {
            // getInt gives 0 when "sensors" is missing; without arguments the fields keep their
            // earlier values.
            sensorId = arguments.getInt("sensors");
            subSensor = SensorValueType.fromDisplayName(arguments.getString("subSensors"));
        }

        return (ComfortGraphScreen) screen;
    }

    @Override
    protected void refreshData() {
        requestGraphData(0, sensorId, subSensor);
    }

    @Override
    public void onItemSelected(AdapterView<?> view, View itemView, int position, long id) {
        int type = sensorAdapter.getItemType(position);
        // Only entries of type 1 change the selection; other types are ignored and the graph stays
        // as it was.
        if (type == 1) {
            ComfortIndicator ci = sensorAdapter.getSubsensorAt(position);
            subSensor = (ci != null) ? ci.getType() : null;
            // Find the sensor id for this item
            Station s = sensorAdapter.findSensorAt(position);
            sensorId = (s != null) ? s.deviceId : -1;
            // refresh graph for this sensor
            if (s != null) {
                requestGraphData(0, sensorId, subSensor);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
