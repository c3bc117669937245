/*
 * Feeds synthetic touch sequences to PanTiltTouchListener on a 1280x960 SurfaceView and records
 * what it reports through its PanTiltCallback as strings. setUp must run first in each test, since
 * it builds the surface and the listener. gesture sends a down, an optional move and an up, all
 * stamped with the same uptime. Posted work is drained by idling the main looper before the
 * recorded list is compared.
 */
package com.welvelia.android.homescope.view.screen.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

/** The gestures of the live camera's video surface: swipe directions, single and double taps. */
@RunWith(RobolectricTestRunner.class)
public class PanTiltTouchListenerTest {

    /**
     * Filled by all three callbacks in call order, so one assertEquals checks both what was
     * reported and its order.
     */
    private final List<String> sent = new ArrayList<>();
    private SurfaceView surface;
    private PanTiltTouchListener listener;

    private void setUp() {
        surface = new SurfaceView(RuntimeEnvironment.getApplication());
        surface.setId(R.id.surface);
        // Laid out to 1280x960 so the listener sees a real size; the tap test's grid numbers below
        // follow from it.
        surface.layout(0, 0, 1280, 960);
        listener = new PanTiltTouchListener(new PanTiltTouchListener.PanTiltCallback() {
            public void onMove(int x, int y) {
                sent.add("move " + x + "," + y);
            }

            public void onTap(int x, int y) {
                sent.add("zoom " + x + "," + y);
            }

            public void onSwipe(String direction) {
                sent.add("swipe " + direction);
            }
        }, surface);
    }

    private void gesture(float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        listener.onTouch(surface, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // A move is only sent when the finger changes place, so equal points give a plain down and
        // up, a tap.
        if (x1 != x2 || y1 != y2) {
            listener.onTouch(surface, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x2, y2, 0));
        }
        listener.onTouch(surface, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void aSwipeNamesTheCameraMoveOppositeToTheFinger() {
        setUp();
        gesture(600, 500, 600, 440);   // finger up
        gesture(600, 500, 540, 500);   // finger left
        gesture(600, 500, 650, 470);   // up and right, between 23 and 67 degrees
        gesture(600, 500, 610, 550);   // mostly down
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each swipe names the direction opposite to the finger: up 60 px gives D, left 60 px
        // gives R, up 30 and right 50 (about 31 degrees) gives DL, and down 50 with 10 right gives
        // U.
        assertEquals(List.of("swipe D", "swipe R", "swipe DL", "swipe U"), sent);
    }

    @Test
    public void aTapMovesToTheSpotAndADoubleTapZooms() {
        setUp();
        // a single tap waits 350 ms for a second one, then moves to the spot on a 640x480 grid centred on 0
        gesture(960, 240, 960, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Worked numbers: 1280x960 halves to the 640x480 grid, so (960,240) becomes (480,120);
        // centred with y growing upward, x is 480-320=160 and y is 240-120=120.
        assertEquals(List.of("move 160,120"), sent);

        // Cleared so the next check sees only what the double tap reports.
        sent.clear();
        try {
            Thread.sleep(400); // the taps are timed by the wall clock
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Two taps in a row give one zoom and no move; (320,720) halves to (160,360), which is
        // 160-320=-160 and 240-360=-120 on the centred grid.
        gesture(320, 720, 320, 720);
        gesture(320, 720, 320, 720);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("zoom -160,-120"), sent);
    }
}
