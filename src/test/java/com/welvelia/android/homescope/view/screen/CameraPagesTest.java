package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.command.SnapshotSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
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

    private StandIns standIns;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        standIns = StandIns.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** Signs in, taps the first camera of the home wheel's wall and lets its video surface come up. */
    private AppDriver openFirstCamera() {
        AppDriver app = AppDriver.launch();
        app.signIn();
        app.mediaDevice();
        app.idle();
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
        ShadowMediaPlayer player = players.get(players.size() - 1);
        String source = ReflectionHelpers.getField(player.getDataSource(), "dataSource");
        assertTrue(source.endsWith("/stand-in/stream/000e8e000001.mp4"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(app.find("cmd_photo").isEnabled());

        View surface = app.find("surface");
        app.touch(surface, 100, 100, 130, 100, 170, 100);
        app.idle();
        assertTrue(standIns.gateway().commands.contains("move"));
    }

    @Test
    public void aSnapshotIsSavedToTheGallery() {
        AppDriver app = openFirstCamera();
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        app.tap("cmd_photo");

        assertTrue(standIns.gateway().commands.contains("snapshot"));
        // the gallery folder is resolved once, when SnapshotSaver loads (an earlier test of this JVM may have loaded it)
        File[] saved = new File(ReflectionHelpers.<String>getStaticField(SnapshotSaver.class, "SNAPSHOT_DIR")).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertTrue(app.visibleTexts().contains(app.activity().getString(R.string.domain_video_snapshot_done)));
    }
}
