/*
 * Drives the camera screens under Robolectric against StandIns: opening a camera from the home
 * wheel, its live stream, the command buttons, snapshots, recordings, spoken text, audio messages
 * and the tablet camera page. A create listener set before each test adds every ShadowMediaPlayer
 * to players, so a test takes the last one as the player of the page it opened. openFirstCamera is
 * the shared route to the phone page, while the tablet test opens its page by link. Assertions
 * read the gateway's commands list and its home snapshot.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.command.SnapshotSaver;
import com.welvelia.android.homescope.view.widget.PanoramicScrollView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/** The live camera page, reached from the home wheel's camera wall, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraPagesTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private StandIns standIns;
    /**
     * Filled in creation order, so its last entry is the player created most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        standIns = appRule.standIns();
        // Set before the app launches, so the first player the page creates is also caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Signs in, taps the first camera of the home wheel's wall and lets its video surface come up. */
    private AppDriver openFirstCamera() {
        AppDriver app = AppDriver.launch();
        app.signIn();
        app.mediaDevice();
        app.idle();
        // Drawing lays the wall out first; until then getWidth and getHeight are 0 and the touch
        // would land at the corner.
        app.draw();
        View wall = app.find("camera_wall_container");
        app.touch(wall, wall.getWidth() / 2f, wall.getHeight() / 2f);
        app.idle();
        app.showSurfaces();
        return app;
    }

    @Test
    public void theLiveCameraPlaysTheStandInStreamAndASwipeMovesIt() {
        AppDriver app = openFirstCamera();

        assertEquals(Collections.singletonList("/domain/camera"), app.pagePaths());
        // the RC8061 camera asks the gateway for its MP4 stream and the native player plays that address
        assertTrue(standIns.gateway().commands.contains("mp4"));
        // Takes the last player created, the one the camera page started.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // Reads the address from the data source's private dataSource field by reflection.
        String source = ReflectionHelpers.getField(player.getDataSource(), "dataSource");
        assertTrue(source.endsWith("/stand-in/stream/000e8e000001.mp4"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(app.find("cmd_photo").isEnabled());

        View surface = app.find("surface");
        // A horizontal drag of 70 px through three points on the surface, which should produce a
        // move command.
        app.touch(surface, 100, 100, 130, 100, 170, 100);
        app.idle();
        assertTrue(standIns.gateway().commands.contains("move"));
    }

    @Test
    public void aSnapshotIsSavedToTheGalleryOnceTheStorageIsAllowed() {
        AppDriver app = openFirstCamera();
        // the gallery folder is resolved once, when SnapshotSaver loads (an earlier test of this JVM may have loaded it)
        File gallery = new File(ReflectionHelpers.<String>getStaticField(SnapshotSaver.class, "SNAPSHOT_DIR"));
        // Counts the files already present, since earlier saves may share the folder; 0 when the
        // folder does not exist yet.
        int before = gallery.exists() ? gallery.list().length : 0;

        // the app asks for the storage first: refused, no snapshot is taken
        app.tap("cmd_photo");
        app.answerPermission(false);
        // After the refusal, the file count is unchanged and the button is left unchecked.
        assertEquals(before, gallery.exists() ? gallery.list().length : 0);
        assertFalse(((CompoundButton) app.find("cmd_photo")).isChecked());

        app.tap("cmd_photo");
        app.answerPermission(true);

        File[] saved = gallery.listFiles();
        assertEquals(before + 1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
    }

    @Test
    public void thePanoramaOpensOnTheCameraImageAndScrollsByTilt() {
        AppDriver app = openFirstCamera();
        SensorManager sensors = (SensorManager) app.activity().getSystemService(Context.SENSOR_SERVICE);
        // Adds an orientation sensor for the panorama page to listen to; otherwise
        // getDefaultSensor for that type returns null.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));

        app.tap("cmd_pan360");

        assertEquals(Collections.singletonList("/panoramic"), app.pagePaths());
        assertTrue(standIns.gateway().commands.contains("pan"));
        ImageView image = (ImageView) app.find("pan_image");
        assertNotNull(image.getDrawable());
        // tilting the phone beyond the dead zone scrolls the panorama
        PanoramicScrollView scroll = (PanoramicScrollView) app.find("pan_scroll");
        int x = scroll.getScrollX();
        // Orientation values are azimuth, pitch and roll, so this event reports a pitch of -8.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[] {0, -8, 0}).build());
        // Idles at most 20 times and stops as soon as the scroll position changes.
        for (int i = 0; i < 20 && scroll.getScrollX() == x; i++) {
            app.idle(); // the tilt timer steps every 40 ms of the wall clock
        }
        assertTrue(scroll.getScrollX() > x);
    }

    @Test
    public void theCommandButtonsAndADoubleTapReachTheCamera() {
        AppDriver app = openFirstCamera();
        // each command shows its picture or a word, none like another
        String[] commands = {"cmd_video", "cmd_tts", "cmd_audiorec", "cmd_photo", "cmd_light", "cmd_home", "cmd_auto", "cmd_pan360", "cmd_sethome"};
        java.util.Set<Object> looks = new java.util.HashSet<>();
        for (String id : commands) {
            CompoundButton button = (CompoundButton) app.reachable(id);
            // Index 1 of getCompoundDrawables is the top drawable, where these buttons carry their
            // picture.
            android.graphics.drawable.Drawable picture = button.getCompoundDrawables()[1];
            assertTrue(id, picture != null || button.getText().length() > 0);
            // a picture carries a word: its pixels are not all of one colour
            if (picture != null) {
                android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) picture).getBitmap();
                java.util.Set<Integer> colours = new java.util.HashSet<>();
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    for (int y = 0; y < bitmap.getHeight(); y++) {
                        colours.add(bitmap.getPixel(x, y));
                    }
                }
                assertTrue(id, colours.size() > 1);
            }
            // The key is the drawable's constant state for a picture and the text otherwise; nine
            // distinct keys mean no two buttons look alike.
            looks.add(picture != null ? picture.getConstantState() : button.getText().toString());
        }
        assertEquals(commands.length, looks.size());
        // Counted before the taps, so the later check counts only the three moves from home, set
        // home and auto.
        int moves = Collections.frequency(standIns.gateway().commands, "move");
        // the light button shows the camera's light and switches it the other way, in another colour
        boolean lightOn = ((CompoundButton) app.find("cmd_light")).isChecked();
        int lightColour = AppDriver.backgroundColour(app.find("cmd_light"));

        app.tap("cmd_light");
        assertNotEquals(lightColour, AppDriver.backgroundColour(app.find("cmd_light")));
        app.tap("cmd_home");
        app.tap("cmd_sethome");
        app.tap("cmd_auto");
        View surface = app.find("surface");
        app.touch(surface, 100, 100);
        // Two touches at the same point make a double tap, after which zoomLevel is 1 and zoom_img
        // is visible.
        app.touch(surface, 100, 100);
        app.idle();

        JsonObject camera = standIns.gateway().snapshotOfHome().getAsJsonArray("cameras").get(0).getAsJsonObject();
        // The light is toggled, so the gateway's lights value ends up opposite to the button's
        // starting checked state.
        assertEquals(lightOn ? 0 : 1, camera.get("lights").getAsInt());
        assertEquals(!lightOn, ((CompoundButton) app.find("cmd_light")).isChecked());
        // home, set home and autopan are moves of the camera
        assertEquals(moves + 3, Collections.frequency(standIns.gateway().commands, "move"));
        assertEquals("1", camera.get("zoomLevel").getAsString());
        assertEquals(View.VISIBLE, app.find("zoom_img").getVisibility());

        // a finger on the up arrow at the top left goes back to the wheel
        app.touch("", 28, 28);
        assertEquals(Collections.singletonList("/wheel"), app.pagePaths());
    }

    @Test
    public void aVideoRecordingRunsUntilStopped() {
        AppDriver app = openFirstCamera();

        app.tap("cmd_video");
        // The first tap sends record; the second sends stoprecord, after which the gateway holds
        // three recordings and the button is unchecked.
        assertTrue(standIns.gateway().commands.contains("record"));
        // the countdown runs once the gateway has confirmed the start
        assertTrue(((CompoundButton) app.find("cmd_video")).isChecked());

        app.tap("cmd_video");
        assertTrue(standIns.gateway().commands.contains("stoprecord"));
        assertEquals(3, standIns.gateway().snapshotOfHome().getAsJsonArray("recordings").size());
        assertFalse(((CompoundButton) app.find("cmd_video")).isChecked());
    }

    @Test
    public void aTypedMessageIsSpokenWithTheChosenVoice() {
        AppDriver app = openFirstCamera();

        app.tap("cmd_tts");
        // The dialog's decor view holds the text field, the voice spinner and the send button.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.edittext)).setText("Hello");
        Spinner voices = (Spinner) dialog.findViewById(R.id.voice_choice);
        assertEquals(2, voices.getCount());
        // Two voices are offered, and index 1 picks the second.
        voices.setSelection(1);
        ArrayList<View> send = new ArrayList<>();
        // The send button is found by its label text rather than by an id.
        dialog.findViewsWithText(send, app.activity().getString(R.string.domain_video_tts_dialog_send), View.FIND_VIEWS_WITH_TEXT);
        send.get(0).performClick();
        app.idle();

        assertTrue(standIns.gateway().commands.contains("tts"));
        assertTrue(standIns.gateway().snapshotOfHome().getAsJsonArray("logs").toString().contains("Message played on Living room"));
    }


    @Test
    public void anAudioMessageIsRecordedThenPlayedOnTheCamera() throws Exception {
        AppDriver app = openFirstCamera();
        // Granted before the first tap, so no permission prompt interrupts the recording.
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        app.tap("cmd_audiorec");
        // the microphone's part: the recorder's output file holds what it heard
        File recorded = new File(app.activity().getCacheDir(), "HomeScope/Audiorec/record_tmp.amr");
        // Written between the two taps, so the recorder's output file holds an AMR header by the
        // time recording stops.
        java.nio.file.Files.write(recorded.toPath(), "#!AMR\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        app.tap("cmd_audiorec");

        assertTrue(standIns.gateway().commands.contains("playsound"));
        assertFalse(((CompoundButton) app.find("cmd_audiorec")).isChecked());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletCameraPageShowsTheWallTheSelectedCameraAndTheRecordingsToPlayOrDelete() {
        AppDriver app = AppDriver.launch();
        app.signIn();
        app.mediaDevice();
        app.openLink("/tablet/camera");
        // The tablet page is opened by link, with no touch on the wall, and its surfaces are shown
        // before the assertions.
        app.showSurfaces();

        assertEquals(Collections.singletonList("/tablet/camera"), app.pagePaths());
        // the first camera of the wall plays beside the recordings
        assertTrue(app.visibleTexts().containsAll(java.util.Arrays.asList("Living room", "Garden", "12/12/2026 22:10")));
        assertTrue(standIns.gateway().commands.contains("mp4"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        // a long press offers to delete the recording, which the gateway then drops
        app.tapRow("tablet_list_record", 0, true);
        app.tapDialogButton(app.activity().getString(R.string.domain_record_delete));
        app.tapDialogButton(app.activity().getString(R.string.yes_btn));
        app.awaitUntil(() -> standIns.gateway().commands.contains("recording-delete"));
        // After the confirmed delete, one recording is left in the gateway's home.
        assertEquals(1, standIns.gateway().snapshotOfHome().getAsJsonArray("recordings").size());

        ListView records = (ListView) app.find("tablet_list_record");
        // Clicking the first remaining row opens the video page.
        records.performItemClick(records.getChildAt(0), 0, 0);
        app.idle();
        assertEquals(Collections.singletonList("/video"), app.pagePaths());
    }

}
