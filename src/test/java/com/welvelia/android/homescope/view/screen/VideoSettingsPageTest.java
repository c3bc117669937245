/*
 * Drives the video settings page through AppDriver and checks each change against the gateway's
 * recorded commands and home snapshot. Both tests sign in, open the menu_help_home_prefs menu item
 * and tap settings_video_header. The first flips the first camera's LED switch and expects a
 * camsettings command and ledMode 0. The second renames the first camera through its editor's done
 * action, then calibrates it through a yes/no dialog, counting move commands before and after the
 * confirmation.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import java.util.Collections;

import pt.meo.android.smarthome.R;

/** The video settings page, reached from the settings menu, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoSettingsPageTest {

    @Rule
    public final AppRule appRule = new AppRule();

    @Test
    public void aCameraToggleReachesTheGateway() {
        AppDriver app = AppDriver.launch();
        app.signIn();
        app.menu("menu_help_home_prefs");
        app.tapItem("settings_video_header");
        assertEquals(Collections.singletonList("/settings/video"), app.pagePaths());
        // Both camera names from the gateway's home must be on the page; containsAll ignores order
        // and any other visible texts.
        assertTrue(app.visibleTexts().containsAll(java.util.Arrays.asList("Living room", "Garden")));

        // the first camera's LED switch shows the gateway's state (on) and turning it off sends it
        CompoundButton led = (CompoundButton) app.find("led_active");
        assertTrue(led.isChecked());
        led.performClick();
        app.idle();

        // commands holds the names of what the gateway received, so this only proves a camsettings
        // command was sent; the snapshot read next proves its effect.
        assertTrue(appRule.standIns().gateway().commands.contains("camsettings"));
        JsonObject camera = appRule.standIns().gateway().snapshotOfHome().getAsJsonArray("cameras").get(0).getAsJsonObject();
        assertEquals(0, camera.get("ledMode").getAsInt());
        // Looked up again after idle, so the assert reads whatever view is shown under led_active
        // now.
        assertFalse(((CompoundButton) app.find("led_active")).isChecked());
    }

    @Test
    public void aCameraIsRenamedAndCalibratedAfterConfirmation() {
        AppDriver app = AppDriver.launch();
        app.signIn();
        app.menu("menu_help_home_prefs");
        app.tapItem("settings_video_header");

        // the name typed in the first camera's field is sent when the keyboard's done is pressed
        EditText name = (EditText) app.find("device_name_edit");
        name.setText("Lounge");
        // The done action is what sends the name, and idle lets the request reach the gateway
        // before the title is read from the snapshot.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        assertEquals("Lounge", appRule.standIns().gateway().snapshotOfHome().getAsJsonArray("cameras").get(0).getAsJsonObject()
                .get("title").getAsString());

        // calibrating moves the camera only once it is confirmed
        int moves = Collections.frequency(appRule.standIns().gateway().commands, "move");
        app.tap("settings_camera_item_calibrate_btn");
        // The confirmation is the latest dialog Robolectric recorded; its button is found by the
        // app's yes_btn text, since the test has no id for it.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> yes = new ArrayList<>();
        dialog.findViewsWithText(yes, app.activity().getString(R.string.yes_btn), View.FIND_VIEWS_WITH_TEXT);
        // Before yes is clicked the count is unchanged, so tapping the calibrate button alone
        // sends nothing.
        assertEquals(moves, Collections.frequency(appRule.standIns().gateway().commands, "move"));
        yes.get(0).performClick();
        app.idle();
        // One click on yes adds exactly one move command to the baseline.
        assertEquals(moves + 1, Collections.frequency(appRule.standIns().gateway().commands, "move"));
    }

}
