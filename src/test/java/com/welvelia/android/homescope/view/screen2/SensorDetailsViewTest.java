/*
 * Binds two Device2 sensors, one after the other, to a single SensorDetailsView and reads its
 * battery and signal rows. The view's activity comes from AppDriver, and Device2.fromJson builds
 * each sensor from a JSON object in which only sbatt and ssign differ. A battery and signal of -1
 * hide both rows, while 8 and 3 show them as 80% and 30%. The same view must therefore switch from
 * hidden rows to filled ones.
 */
package com.welvelia.android.homescope.view.screen2;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.model.Device2;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.meo.android.smarthome.R;

/** The sensor detail's rows follow the sensor bound last: a page reloaded on a change shows the new state. */
@RunWith(RobolectricTestRunner.class)
public class SensorDetailsViewTest {

    @Rule
    public final AppRule appRule = new AppRule();

    @Test
    public void theBatteryAndSignalRowsFollowTheSensorBoundLast() throws Exception {
        AppDriver driver = AppDriver.launch();
        SensorDetailsView details = new SensorDetailsView(driver.activity(), driver.activity().getLayoutInflater(), null);
        // Taken once and reused, so the later asserts prove that setSensor updates the views
        // already shown.
        View view = details.getView();

        details.setSensor(sensor(-1, -1));
        assertEquals(View.GONE, view.findViewById(R.id.sensor_power_supply_row).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.sensor_connectivity_row).getVisibility());

        details.setSensor(sensor(8, 3));
        assertEquals(View.VISIBLE, view.findViewById(R.id.sensor_power_supply_row).getVisibility());
        // sbatt 8 is shown as 80%, ten times the value; ssign 3 becomes 30% in the same way.
        assertEquals("80%", ((TextView) view.findViewById(R.id.sensor_power_supply_value)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.sensor_connectivity_row).getVisibility());
        assertEquals("30%", ((TextView) view.findViewById(R.id.sensor_connectivity_value)).getText().toString());
    }

    /**
     * Only battery and signal vary; every other field is fixed so both calls describe the same
     * sensor.
     */
    private static Device2 sensor(int battery, int signal) throws Exception {
        return Device2.fromJson(new JSONObject().put("sid", 11).put("stype", "PIR_DETECTOR").put("sname", "Hall")
                .put("slname", "Hall detector").put("snamegen", "m").put("snameable", true).put("sbatt", battery)
                .put("ssign", signal).put("smode", "USED").put("strig", 0).put("scats", "alarm").put("sstat", "OK"));
    }
}
