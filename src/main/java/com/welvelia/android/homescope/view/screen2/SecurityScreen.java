package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.view.widget.SensorListView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import pt.meo.android.smarthome.R;

/**
 * Single screen that handles the sensor display
 * <p/>
 * Open with {@link #SecurityScreen(android.app.Activity, android.view.LayoutInflater, android.view.ViewGroup)}
 * and close with {@link #release()}
 * <p/>
 * Call {@link #setSensors(java.util.List)} to update the list of sensors
 */
public class SecurityScreen extends BaseScreen {

    /**
     * The panel is hidden when there are no sensors.
     */
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SecurityScreen.class);

    // Dependencies
    private final int columnCount;

    // Layout
    private final View panel;
    private final SensorListView sensorList;

    /**
     * Open the security screen
     *
     * @param activity   current activity context
     * @param inflater   current layout inflater
     * @param container  parent container
     */
    public SecurityScreen(Activity activity, final LayoutInflater inflater, final ViewGroup container) {
        super(activity, inflater, container, R.layout.security_active_sensors_screen);

        // Read once at construction, so the value for the configuration in effect at that point is
        // used for every setSensors call.
        this.columnCount = activity.getResources().getInteger(R.integer.column_number);

        // Bind title
        final TextView titleTextView = (TextView) view.findViewById(R.id.title);
        // Layout variants may have no title view.
        if (titleTextView != null) {
            titleTextView.setText(activity.getString(R.string.domain_security_title));
        }

        // Get the list container
        panel = view.findViewById(R.id.security_panel);

        // Get the sensor list
        sensorList = (SensorListView) view.findViewById(R.id.security_list);
    }

    /**
     * Call when the list of sensor is updated
     *
     * @param sensors updated sensor list
     */
    public void setSensors(List<Device2> sensors) {

        // Set sensors list (hide panel if no sensor)
        panel.setVisibility(sensors.size() == 0 ? View.GONE : View.VISIBLE);
        // sensors must not be null. An empty list hides the whole panel but is still passed to the
        // list view.
        sensorList.setSensors(sensors, columnCount);
    }
}
