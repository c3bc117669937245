/*
 * Builds the security settings screen: a planning check box, a button to see the planning, and a
 * block of detector sensors with one activation check box each. bindSecurity sets the planning box
 * from the AlertConfig and hides the sensor block for homescope accounts. setSensors rebuilds the
 * sensor rows from a device list. Planning clicks go to the View.OnClickListener given to
 * setClickListener. Sensor check box clicks go to the SensorActivationListener along with the
 * usage the box now stands for.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.command.AutomationIconHolder;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.DetectorUsage;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SecuritySettingsView extends BaseScreen {

    private static final Logger logger = LoggerFactory.getLogger(SecuritySettingsView.class);

    public interface SensorActivationListener {
        void onSensorActivationChanged(Device2 sensor, DetectorUsage newUsage);
    }

    private final CheckBox activatePlanningCheckBox;
    private final Button seePlanningButton;
    private final View sensorsBlock;
    private final LinearLayout sensorsLayout;

    private final ImageLoader imageLoader;

    private SensorActivationListener listener;

    
    public SecuritySettingsView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbarManager) {
        super(activity, inflater, container, R.layout.settings_security, toolbarManager);

        activatePlanningCheckBox = (CheckBox) view.findViewById(R.id.activate_planning);
        seePlanningButton = (Button) view.findViewById(R.id.see_planning);

        sensorsBlock = view.findViewById(R.id.sensors_block);
        sensorsLayout = (LinearLayout) view.findViewById(R.id.sensors_layout);

        imageLoader = ImageLoaderFactory.getInstance(activity.getApplicationContext());
    }

    /**
     * One listener object receives both the button and the check box, so it has to tell them apart
     * by the view it is given.
     */
    public void setClickListener(View.OnClickListener listener) {
        seePlanningButton.setOnClickListener(listener);
        activatePlanningCheckBox.setOnClickListener(listener);
    }

    public void bindSecurity(StateFlags stateFlags, AlertConfig alert) {
        activatePlanningCheckBox.setChecked(alert.isPlanning());
        sensorsBlock.setVisibility(stateFlags.isHomescopeAccount() ? View.GONE : View.VISIBLE);
    }

    public void setSensors(List<Device2> sensors) {
        // Holds the separator of the most recently inflated row, for use after the loop.
        View separateur = null;

        // Old rows are removed first, so each call replaces the list; a null list leaves the block
        // empty.
        sensorsLayout.removeAllViews();
        if (sensors != null) {

            for(final Device2 sensor: sensors) {
                DetectorUsage mode = sensor.getMode();
                // Sensors in these two modes get no row, so only the remaining ones can be
                // switched here.
                if ((mode == DetectorUsage.ALWAYS_ACTIVE)
                        || (mode == DetectorUsage.NOT_A_DETECTOR)) {
                    continue;
                }
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with the layout as parent but not attached, so the row gets that
                // parent's layout parameters before addView adds it.
                View sensorView = inflater.inflate(R.layout.settings_sensor_item, sensorsLayout, false);

                ImageView imageView = (ImageView) sensorView.findViewById(R.id.sensor_image);
                TextView nameView = (TextView) sensorView.findViewById(R.id.sensor_name);
                CheckBox checkbox = (CheckBox) sensorView.findViewById(R.id.sensor_activate);
                separateur = sensorView.findViewById(R.id.separateur);

                String iconSystem = sensor.getLocalizedIconSystem(activity);
                int iconFallback = DeviceType.iconFor(sensor);
                AutomationIconHolder iconHolder = new AutomationIconHolder(imageView);
                iconHolder.setAlertIcon(DeviceType.hasError(sensor));
                iconHolder.addTarget(R.id.automation_foreground_layer, iconSystem, iconFallback);
                iconHolder.loadImages(imageLoader);

                nameView.setText(sensor.getDisplayName());
                // Only USED shows as checked; every other remaining mode starts unchecked.
                checkbox.setChecked(mode == DetectorUsage.USED);
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click arrives after the box has toggled, so the new state maps to
                        // USED when checked and NOT_USED otherwise, for the sensor captured by
                        // this row. Example: a NOT_USED sensor tapped once reports USED.
                        CheckBox checkbox = (CheckBox) v;
                        if (listener != null) {
                            DetectorUsage newUsage = checkbox.isChecked() ? DetectorUsage.USED : DetectorUsage.NOT_USED;
                            listener.onSensorActivationChanged(sensor, newUsage);
                        }
                    }
                });

                sensorsLayout.addView(sensorView);
            }
        }

        // Only the last row built loses its separator. With sensors A, B and C where C is
        // ALWAYS_ACTIVE, B is the last row built, so B's separator is hidden.
        if (separateur != null) {
            separateur.setVisibility(View.GONE);
        }
    }

    @Override
    public void release() {
        super.release();

        seePlanningButton.setOnClickListener(null);
        activatePlanningCheckBox.setOnClickListener(null);
    }

    /**
     * Read by each row's click handler at click time, so it may be set before or after setSensors.
     */
    public void setListener(SensorActivationListener listener) {
        this.listener = listener;
    }
}
