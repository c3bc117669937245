/*
 * Summarizes system health in two rows, one for connected sensors and one for the gateway, each
 * with an icon and a text. setSensorsStatus counts sensors whose status is not OK and picks icon
 * and message from that count. setGatewayStatus hands both choices to GatewayStatusHelper. Child
 * views are found in onFinishInflate, so the setters need inflation to be complete.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.ui.icons.GatewayStatusHelper;
import com.welvelia.android.homescope.ui.icons.SensorIcons;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.DeviceStatus;

import java.util.List;

import pt.meo.android.smarthome.R;

public class DomainSystemView extends RelativeLayout {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DomainSystemView.class);

    private ImageView sensorsStatusIcon;
    private TextView sensorsInfo;
    private ImageView gatewayStatusIcon;
    private TextView gatewayInfo;

    public DomainSystemView(Context context) {
        super(context);
    }

    public DomainSystemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks the two rows up on each call rather than caching them, so it works only once the
     * layout is inflated.
     */
    public void setStatusClickListeners(View.OnClickListener sensorsListener, View.OnClickListener gatewayListener) {
        findViewById(R.id.system_view_sensors).setOnClickListener(sensorsListener);
        findViewById(R.id.system_view_gateway).setOnClickListener(gatewayListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sensorsStatusIcon = (ImageView) findViewById(R.id.sensors_status);
        sensorsInfo = (TextView) findViewById(R.id.sensors_info);
        gatewayStatusIcon = (ImageView) findViewById(R.id.gateway_status);
        gatewayInfo = (TextView) findViewById(R.id.gateway_info);
    }

    public void setGatewayStatus(AlertConfig alertConfig) {
        gatewayInfo.setText(GatewayStatusHelper.getGatewayMessageRes(alertConfig, R.string.domain_system_gateway_connected));

        GatewayStatusHelper.applyStatusIcon(gatewayStatusIcon, alertConfig);
    }

    public void setSensorsStatus(List<Device2> connectedSensors) {
        // Text kept when no sensor fails: a plural string chosen and filled by the list size, e.g.
        // 4 gives the four-sensor form.
        String infoString = getResources().getQuantityString(R.plurals.domain_system_sensors_connected,
                connectedSensors.size(), connectedSensors.size() );

        int sensorErrorCount = 0;
        for (Device2 sensor : connectedSensors) {
            if (sensor.getStatus() != DeviceStatus.OK) {
                // Something is wrong, display a warning message
                ++sensorErrorCount;

                // Only the first faulty sensor's name and status text are kept; later faults only
                // raise the count.
                if (sensorErrorCount == 1) {
                    // The first error to occur, display it to the user
                    int statusStringResource = SensorIcons.getStatusTextRes(sensor.getStatus());
                    infoString = sensor.getDisplayName() + " : ";
                    // A status with no text resource (0) leaves just the name followed by " : ".
                    if (statusStringResource != 0) {
                        infoString += getResources().getString(statusStringResource);
                    }
                }
            }
        }

        // Example: statuses OK, OK, failing give a count of 1 and keep that sensor's message; two
        // failing give the generic message with 2; none, or an empty list, keep the
        // connected-count text and show the check icon.
        if (sensorErrorCount == 0) {
            // All sensors are OK
            sensorsStatusIcon.setImageResource(R.drawable.ic_accessoires_coche);
            sensorsStatusIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_home_color));
        } else {
            // The generic message carries the count; the branch then sets the warning icon and a
            // colour filter of 0, which is fully transparent and replaces the tint the OK branch
            // applies.
            if (sensorErrorCount > 1) {
                // Display generic error message
                infoString = getResources().getString(R.string.domain_system_sensors_error, sensorErrorCount);
            }

            // Icon
            sensorsStatusIcon.setImageResource(R.drawable.ic_accessoires_exclamation);

            // No tint here
            sensorsStatusIcon.setColorFilter(0);
        }

        sensorsInfo.setText(infoString);
    }
}
