package com.welvelia.android.homescope.ui.icons;

import static org.junit.Assert.assertEquals;

import com.welvelia.android.homescope.model.AlertConfig.AlarmMode;
import com.welvelia.android.homescope.model.DetectorUsage;
import com.welvelia.android.homescope.model.Device2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Which sensors the security pages show as active under each alarm mode. */
@RunWith(RobolectricTestRunner.class)
public class SensorIconsTest {

    @Test
    public void eachAlarmModeShowsTheDetectorsItArms() {
        List<Device2> home = new ArrayList<>();
        for (DetectorUsage usage : DetectorUsage.values()) {
            Device2 d = new Device2(home.size() + 1) { };
            d.setName(usage.name());
            d.setMode(usage);
            home.add(d);
        }
        assertEquals("[ALWAYS_ACTIVE]", names(SensorIcons.filterVisibleSensors(AlarmMode.OFF, home)));
        assertEquals("[USED, ALWAYS_ACTIVE]", names(SensorIcons.filterVisibleSensors(AlarmMode.CUSTOM, home)));
        assertEquals("[USED, NOT_USED, ALWAYS_ACTIVE]", names(SensorIcons.filterVisibleSensors(AlarmMode.ON, home)));
        assertEquals("[ALWAYS_ACTIVE]", names(SensorIcons.filterVisibleSensors(AlarmMode.UNKNOWN, home)));
    }

    private static String names(List<Device2> devices) {
        List<String> out = new ArrayList<>();
        for (Device2 d : devices) {
            out.add(d.getName());
        }
        return out.toString();
    }
}
