package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.StandIns;

/** The video settings page, reached from the settings menu, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoSettingsPageTest {

    private StandIns standIns;

    @Before
    public void startStandIns() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void aCameraToggleReachesTheGateway() {
        AppDriver app = AppDriver.launch();
        app.signIn();
        app.menu("menu_help_home_prefs");
        app.tapItem("settings_video_header");
        assertEquals(Collections.singletonList("/settings/video"), app.pagePaths());
        assertTrue(app.visibleTexts().containsAll(java.util.Arrays.asList("Living room", "Garden")));

        // the first camera's LED switch shows the gateway's state (on) and turning it off sends it
        CompoundButton led = (CompoundButton) app.find("led_active");
        assertTrue(led.isChecked());
        led.performClick();
        app.idle();

        assertTrue(standIns.gateway().commands.contains("camsettings"));
        JsonObject camera = standIns.gateway().snapshotOfHome().getAsJsonArray("cameras").get(0).getAsJsonObject();
        assertEquals(0, camera.get("ledMode").getAsInt());
        assertFalse(((CompoundButton) app.find("led_active")).isChecked());
    }
}
