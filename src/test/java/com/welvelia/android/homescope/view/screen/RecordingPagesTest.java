package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.enabler.media.VideoPlayer;
import com.welvelia.android.homescope.view.screen2.VideoScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.SoftReference;

import java.util.Collections;

import pt.meo.android.smarthome.R;

/** The recordings list of the home wheel's recordings domain, its video player and its delete, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordingPagesTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /** Signs in, turns the wheel to the recordings domain and opens all recordings. */
    private AppDriver openRecordings() {
        // The same wheel point is touched twice. Both touches are needed to land on the recordings
        // domain before the all_records button can be tapped.
        AppDriver app = AppDriver.launch();
        app.signIn();
        app.touch("sfr_wheel", 270, 120);
        app.touch("sfr_wheel", 270, 120);
        app.tap("all_records");
        return app;
    }

    @Test
    public void aTappedRecordingPlaysInTheVideoPlayer() {
        AppDriver app = openRecordings();
        // Exactly one page is open, and it is the recordings domain page; both sample recordings
        // are listed there.
        assertEquals(Collections.singletonList("/domain/record"), app.pagePaths());
        assertTrue(app.visibleTexts().containsAll(java.util.Arrays.asList("Living room", "Garden")));

        ListView list = (ListView) app.find("list_record");
        // Clicks the first row as a user would, with position 0 and id 0, so the list's own
        // item-click listener opens the video page.
        list.performItemClick(list.getChildAt(0), 0, 0);
        app.idle();
        // The video page's work starts from its surface callbacks, so surfaces are shown after
        // idling.
        app.showSurfaces();

        assertEquals(Collections.singletonList("/video"), app.pagePaths());
        // the video screen asked for a session address, and its player opened the recording there and is ready
        VideoScreen screen = (VideoScreen) ((ShadowSurfaceView) Shadow.extract(app.find("surface")))
                .getFakeSurfaceHolder().getCallbacks().iterator().next();
        // The video screen registered itself as the surface holder's callback, which is why the
        // first callback can be cast to it. Its player sits privately behind a SoftReference, so
        // it is read by reflection.
        VideoPlayer player = ReflectionHelpers.<SoftReference<VideoPlayer>>getField(screen, "player").get();
        String played = ReflectionHelpers.getField(player, "uri").toString();
        // The player's address must be recording 101's file with the application's current session
        // id appended. This proves the address was built from the live session.
        assertTrue(played.endsWith("/stand-in/records/101.mp4?sessionID="
                + ((HomescopeApplication) app.activity().getApplication()).getApiService().getSessionId()));
        // Polls for playback through at most 50 idle passes rather than one, so a slow start still
        // passes but a player that never starts fails below.
        for (int i = 0; i < 50 && !player.isPlaying(); i++) {
            app.idle();
        }
        assertTrue(player.isPlaying());
        // Once playing, the buffering label, the resource text plus a trailing "...", must no
        // longer be on screen.
        assertFalse(app.visibleTexts().contains(app.activity().getString(R.string.buffering_2lines) + "..."));
    }

    @Test
    public void aRecordingIsDeletedAfterConfirmation() {
        AppDriver app = openRecordings();
        ListView list = (ListView) app.find("list_record");

        // Calls the long-click listener directly on the second row (position 1, id 1). This opens
        // the action dialog, where delete and then yes are chosen in that order.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        app.idle();
        tapInDialog(app, R.string.domain_record_delete);
        tapInDialog(app, R.string.yes_btn);

        assertTrue(appRule.standIns().gateway().commands.contains("recording-delete"));
        assertEquals(1, appRule.standIns().gateway().snapshotOfHome().getAsJsonArray("recordings").size());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(app.visibleTexts().contains("Garden"));
    }

    /**
     * Dialog buttons are found by their label, so the string resource is resolved to the
     * activity's text first.
     */
    private static void tapInDialog(AppDriver app, int textRes) {
        app.tapDialogButton(app.activity().getString(textRes));
    }
}
