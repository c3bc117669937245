/*
 * Builds one device per DetectorUsage and checks which of them SensorIcons.filterVisibleSensors
 * keeps under each AlarmMode, then checks the no-battery layer of the icon that getBatteryIcon
 * returns.
 */
package com.welvelia.android.homescope.ui.icons;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;

import com.welvelia.android.homescope.model.AlertConfig.AlarmMode;
import com.welvelia.android.homescope.model.DetectorUsage;
import com.welvelia.android.homescope.model.Device2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pt.meo.android.smarthome.R;

import java.util.ArrayList;
import java.util.List;

/** Which sensors the security pages show as active under each alarm mode. */
@RunWith(RobolectricTestRunner.class)
public class SensorIconsTest {

    @Test
    public void eachAlarmModeShowsTheDetectorsItArms() {
        List<Device2> home = new ArrayList<>();
        for (DetectorUsage usage : DetectorUsage.values()) {
            // The empty braces make an anonymous subclass of Device2; ids run 1, 2, 3 as the list
            // grows, and each device is named after its usage, so the result reads as usage names.
            Device2 d = new Device2(home.size() + 1) { };
            d.setName(usage.name());
            d.setMode(usage);
            home.add(d);
        }
        // Kept devices stay in DetectorUsage order; OFF and UNKNOWN keep only ALWAYS_ACTIVE,
        // CUSTOM adds USED, and ON adds NOT_USED as well.
        assertEquals("[ALWAYS_ACTIVE]", names(SensorIcons.filterVisibleSensors(AlarmMode.OFF, home)));
        assertEquals("[USED, ALWAYS_ACTIVE]", names(SensorIcons.filterVisibleSensors(AlarmMode.CUSTOM, home)));
        assertEquals("[USED, NOT_USED, ALWAYS_ACTIVE]", names(SensorIcons.filterVisibleSensors(AlarmMode.ON, home)));
        assertEquals("[ALWAYS_ACTIVE]", names(SensorIcons.filterVisibleSensors(AlarmMode.UNKNOWN, home)));
    }

    @Test
    public void theNoBatteryMarkShowsOnlyOnTheIconOfADeviceWithoutBattery() {
        Context context = RuntimeEnvironment.getApplication();
        // Level -2 is the device without battery: its icon shows the icn_battery_no layer at alpha
        // 255, while level 3 hides that layer at alpha 0.
        LayerDrawable none = (LayerDrawable) SensorIcons.getBatteryIcon(context, -2);
        LayerDrawable three = (LayerDrawable) SensorIcons.getBatteryIcon(context, 3);
        assertEquals(0, three.findDrawableByLayerId(R.id.icn_battery_no).getAlpha());
        assertEquals(255, none.findDrawableByLayerId(R.id.icn_battery_no).getAlpha());
    }

    private static String names(List<Device2> devices) {
        List<String> out = new ArrayList<>();
        for (Device2 d : devices) {
            out.add(d.getName());
        }
        return out.toString();
    }
}
