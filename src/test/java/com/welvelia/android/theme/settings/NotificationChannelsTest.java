package com.welvelia.android.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.manager.alerting.AlertingPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/** The notification settings page: the channels of the update service, edits sent to it 3 s after the last one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /** Opens the page and waits for the channels its opening asks the update service for. */
    private AppDriver openNotifications() throws InterruptedException {
        // Navigates directly to /theme/alert. Opening the page queries the update service, and the
        // boxes are added once that answer is handled on the main looper, hence idle inside the
        // poll.
        AppDriver app = AppDriver.launch();
        ((HomescopeApplication) app.activity().getApplication()).getNavigator().navigate("/theme/alert");
        app.idle();
        assertEquals(Collections.singletonList("/theme/alert"), app.pagePaths());
        ViewGroup layout = (ViewGroup) app.find("theme_notification_channel_layout");
        for (int i = 0; i < 100 && layout.getChildCount() == 0; i++) {
            Thread.sleep(100);
            app.idle();
        }
        return app;
    }

    /**
     * Treats every child of the channel layout as a CheckBox and collects their labels in order.
     */
    private static List<String> boxLabels(AppDriver app) {
        ViewGroup layout = (ViewGroup) app.find("theme_notification_channel_layout");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            labels.add(((CheckBox) layout.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /**
     * Polls for up to about 10 s until updateHits reaches count, then idles so the response's
     * callbacks, such as the toast, run.
     */
    private static void waitForUpdates(StandIns standIns, int count, AppDriver app) throws InterruptedException {
        for (int i = 0; i < 100 && standIns.appManager().updateHits.get() < count; i++) {
            Thread.sleep(100);
        }
        app.idle();
    }

    @Test
    public void aChannelEditReachesTheUpdateServiceAfterThreeSeconds() throws Exception {
        AppDriver app = openNotifications();
        // Opening the page may already count as update hits, so that count is the baseline for the
        // edit's single extra hit.
        int opened = appRule.standIns().appManager().updateHits.get();
        // one box per channel of the service, technical ones left out
        assertEquals(Arrays.asList("Alarm", "News"), boxLabels(app));

        ViewGroup layout = (ViewGroup) app.find("theme_notification_channel_layout");
        ((CheckBox) layout.getChildAt(1)).setChecked(true);
        // At 1.5 s, within the 3 s delay, no extra hit may have reached the service yet.
        Thread.sleep(1500);
        assertEquals(opened, appRule.standIns().appManager().updateHits.get());
        waitForUpdates(appRule.standIns(), opened + 1, app);

        JsonObject body = appRule.standIns().appManager().bodies.get(appRule.standIns().appManager().bodies.size() - 1);
        JsonArray sent = body.getAsJsonArray("channels");
        for (JsonElement e : sent) {
            JsonObject channel = e.getAsJsonObject();
            if (channel.get("id").getAsString().equals("NEWS")) {
                assertTrue(channel.get("selected").getAsBoolean());
            }
        }
        // The body carries three channels although only two boxes show, since the technical
        // channel is sent too.
        assertEquals(3, sent.size());
        assertEquals(app.activity().getString(R.string.theme_notification_channels_submit_success),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.theme_toast_message)).getText().toString());
    }

    @Test
    public void aRefusedEditPutsTheBoxesBackToTheirDefaults() throws Exception {
        AppDriver app = openNotifications();
        // The body count before the edit; the first body after it is at index sent.
        int sent = appRule.standIns().appManager().bodies.size();
        appRule.standIns().appManager().errorCode = 500;

        ViewGroup layout = (ViewGroup) app.find("theme_notification_channel_layout");
        CheckBox alarm = (CheckBox) layout.getChildAt(0);
        alarm.setChecked(false);
        for (int i = 0; i < 100 && appRule.standIns().appManager().bodies.size() == sent; i++) {
            Thread.sleep(100);
        }
        // Waits a little longer and idles so the failed reply is handled before the box is
        // checked.
        Thread.sleep(300);
        app.idle();
        assertTrue(appRule.standIns().appManager().bodies.get(sent).has("channels"));
        // The refused edit restores Alarm to checked, its default.
        assertTrue(alarm.isChecked());
    }

    @Test
    public void theGlobalSwitchTurnsAlertsAndEveryBoxOff() throws Exception {
        AppDriver app = openNotifications();
        CompoundButton global = (CompoundButton) app.find("theme_notification_switch");
        View basic = app.find("theme_notification_basic_alert_checkbox");

        // unchecking the basic box turns the switch off with it
        ((CompoundButton) basic).setChecked(false);
        assertFalse(global.isChecked());
        assertFalse(AlertingPreferences.isAlertingEnabled(app.activity()));
        // Switching off also disables the basic box and the channel boxes.
        assertFalse(basic.isEnabled());
        ViewGroup layout = (ViewGroup) app.find("theme_notification_channel_layout");
        assertFalse(layout.getChildAt(0).isEnabled());

        // Turning the switch back on re-checks the basic box, enables alerting and re-enables the
        // channel boxes.
        global.setChecked(true);
        assertTrue(((CompoundButton) basic).isChecked());
        assertTrue(AlertingPreferences.isAlertingEnabled(app.activity()));
        assertTrue(layout.getChildAt(1).isEnabled());
    }
}
