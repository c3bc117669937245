/*
 * Builds an eight-camera CameraWallView in a laid-out 1080x1920 activity and feeds it a fast
 * synthetic leftward swipe. It then steps the main looper frame by frame and compares the listener
 * calls recorded at release with those recorded at the end. The fling must be reported exactly
 * once, as a start and one cell-left, and the strip must end up past the dragged distance.
 */
package com.welvelia.android.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.view.widget.CameraWallView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The camera strip (a wall of one row): dragging scrolls it, a quick swipe flings it and reports the fling once, at its start. */
@RunWith(RobolectricTestRunner.class)
public class SfrWallViewTest {

    /**
     * Each camera comes from a lenient JSON literal (unquoted keys, single quotes), which org.json
     * accepts. Only cid and ctit depend on i; for example, i = 3 gives cid 3 and the title 'Cam
     * 3'.
     */
    private static CameraWallView strip(Activity activity, int cameras) throws Exception {
        List<Camera2> list = new ArrayList<>();
        for (int i = 0; i < cameras; i++) {
            list.add(Camera2.fromJson(new JSONObject("{cid:" + i + ",ctit:'Cam " + i + "',cmod:'m',cma:'00:11',cr24:0,cda:1,"
                    + "cpda:0,cf:0,cap:0,cpb:0,cps:0,clm:0,cls:0,czo:0}")));
        }
        CameraWallView wall = new CameraWallView(activity, 300);
        wall.setCameras(list, true);
        LinearLayout root = new LinearLayout(activity);
        root.addView(wall);
        activity.setContentView(root);
        // Measuring and laying out by hand gives the wall a real size before any touch event
        // arrives.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return wall;
    }

    /**
     * Sends DOWN at fromX, then steps MOVE events spaced evenly in x and time, then UP, all at y
     * 100. For example, 900 to 500 in 4 steps of 10 ms moves to 800, 700, 600 and 500 at +10 to
     * +40 ms, which is 400 px in 40 ms, heading left.
     */
    private static void swipe(View view, int fromX, int toX, int steps, long stepMs) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // a device has been up for a while
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * stepMs, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / steps, 100, 0));
        }
        // UP repeats the last MOVE's time and position, so the speed comes from the moves alone.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * stepMs, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void aSwipeFlingsTheStripAndReportsTheFlingOnceAtItsStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraWallView wall = strip(activity, 8);
        final List<String> events = new ArrayList<>();
        wall.setOnSFRWallFlingListener(new SfrWallView.OnWallFlingListener() {
            @Override
            public void onFlingStart(SfrWallView view) {
                events.add("start");
            }

            @Override
            public void onFlingCell(SfrWallView view, int velocityX, int velocityY) {
                // A leftward swipe gives a negative velocityX, hence the expected "cell-left".
                events.add(velocityX < 0 ? "cell-left" : "cell-right");
            }
        });

        swipe(wall, 900, 500, 4, 10);
        // Copied before the looper runs, so it holds only what the touch events reported
        // synchronously.
        List<String> atRelease = new ArrayList<>(events);
        // 300 frames of 16 ms give 4.8 s of simulated time, with one main-looper task run per
        // frame to drive the fling.
        for (int frame = 0; frame < 300; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        assertEquals(java.util.Arrays.asList("start", "cell-left"), atRelease);
        // Equal lists mean the running fling reported nothing further.
        assertEquals(atRelease, events);
        // 400 is the distance the finger travelled, so passing it needs the strip to keep moving
        // after the release.
        assertTrue("the strip moved on after the release", wall.scrollX > 400);
    }
}
