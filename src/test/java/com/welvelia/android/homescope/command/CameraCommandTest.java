/*
 * Builds camera command URLs from a Camera2 made from JSON, and compares the path and query each
 * factory produces. The camera's MAC is always the first parameter, form-encoded. Parts of the
 * query come from the camera's stored fields rather than from the call's arguments.
 */
package com.welvelia.android.homescope.command;

import static org.junit.Assert.assertEquals;

import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Voice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera command endpoints the live camera page and the video settings send (the part after the hidden base). */
@RunWith(RobolectricTestRunner.class)
public class CameraCommandTest {

    /**
     * Every field the JSON needs is set; only cls (from locked) and cpda (from personAlarm) vary
     * between calls.
     */
    private static Camera2 camera(int locked, int personAlarm) throws Exception {
        return Camera2.fromJson(new JSONObject().put("cid", 1).put("ctit", "Front door").put("cmod", "WIFICAM_SFR_RC8061")
                .put("cma", "00:0e:8e:00:00:01").put("cr24", 0).put("cda", 1).put("cpda", personAlarm).put("cf", 0)
                .put("cap", 0).put("cpb", 0).put("cps", 0).put("clm", 1).put("cls", locked).put("czo", 0));
    }

    private static String url(CameraCommand command) throws Exception {
        // Starting from an empty builder leaves only what buildUrl appends.
        return command.buildUrl(new StringBuilder()).toString();
    }

    @Test
    public void movesPresetsAndZoomAddressTheCameraByItsMac() throws Exception {
        Camera2 cam = camera(0, 0);
        // The MAC 00:0e:8e:00:00:01 is form-encoded, with each colon becoming %3A.
        String mac = "mac=00%3A0e%3A8e%3A00%3A00%3A01";
        // A direction move adds d=25 and s=15 without being asked. An x/y move also adds s=15 and
        // passes the negative y through unchanged.
        assertEquals("/move?" + mac + "&m=DL&d=25&s=15", url(CameraCommand.newMoveDirectionRequest(cam, "DL")));
        assertEquals("/move?" + mac + "&x=160&y=-120&s=15", url(CameraCommand.newMoveXyRequest(cam, 160, -120)));
        assertEquals("/move?" + mac + "&m=H", url(CameraCommand.newHomeRequest(cam)));
        assertEquals("/move?" + mac + "&m=SH", url(CameraCommand.newSetHomeRequest(cam)));
        assertEquals("/move?" + mac + "&preset=autopan", url(CameraCommand.newAutopanRequest(cam)));
        assertEquals("/move?" + mac + "&preset=calibrate", url(CameraCommand.newCalibrateRequest(cam)));
        assertEquals("/zoom?" + mac + "&level=1&x=10&y=20", url(CameraCommand.newZoomRequest(cam, 1, 10, 20)));
        assertEquals("/pan?" + mac, url(CameraCommand.newPanRequest(cam)));
        assertEquals("/snapshot?" + mac + "&size=3", url(CameraCommand.newSnapshotRequest(cam, 3)));
    }

    @Test
    public void lightsSettingsAndSpeechCarryTheCameraState() throws Exception {
        String mac = "mac=00%3A0e%3A8e%3A00%3A00%3A01";
        // the light toggles against the lock state read when the address is built
        assertEquals("/lights?" + mac + "&action=on", url(CameraCommand.newLightsRequest(camera(0, 0))));
        assertEquals("/lights?" + mac + "&action=off", url(CameraCommand.newLightsRequest(camera(1, 0))));
        // pet detection is sent as the detection profile 4 (on) or 2 (off); the name is encoded
        assertEquals("/camsettings?" + mac + "&dp=4", url(CameraCommand.newModeRequest(camera(0, 1), 24)));
        assertEquals("/camsettings?" + mac + "&dp=2", url(CameraCommand.newModeRequest(camera(0, 0), 24)));
        // Mode 19 sends the camera's title, with its space encoded as +, and mode 21 sends
        // led_mode=1 for this camera.
        assertEquals("/camsettings?" + mac + "&name=Front+door", url(CameraCommand.newModeRequest(camera(0, 0), 19)));
        assertEquals("/camsettings?" + mac + "&led_mode=1", url(CameraCommand.newModeRequest(camera(0, 0), 21)));
        // The text is form-encoded as UTF-8, so à becomes %C3%A0, and the voice's second
        // constructor argument is sent as tts_voice. A null voice leaves that parameter out, as
        // the next line shows.
        assertEquals("/tts?" + mac + "&tts_text=Bonjour+%C3%A0+tous&tts_voice=2",
                url(CameraCommand.newTtsRequest(camera(0, 0), "Bonjour à tous", new Voice("Voice B", "2"))));
        assertEquals("/tts?" + mac + "&tts_text=Hi", url(CameraCommand.newTtsRequest(camera(0, 0), "Hi", null)));
    }
}
