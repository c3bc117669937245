/*
 * Checks the crash screen two ways. The first launches the app and calls the default
 * uncaught-exception handler it installed: that exits with code 10, kills the process, replaces
 * itself as the default, and starts UncaughtExceptionActivity, whose dialog shows the standard
 * message and ignores taps. The second builds the activity directly with a message, a flag extra
 * and a throwable. There, six taps on the message replace the dialog with one showing the trace,
 * and the primary button finishes the activity. The handler present before each test is restored
 * afterwards, since the first test changes the process-wide default.
 */
package com.welvelia.android.theme.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import pt.meo.android.smarthome.R;

/** The crash screen: Domwatch's reporter, as the default handler, ends the app and opens it with the message. */
@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private Thread.UncaughtExceptionHandler before;

    @Before
    public void keepTheHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreTheHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.theme_popup_dialog_message)).getText().toString();
    }

    /**
     * Each tap is a down then an up with the same timestamp at point (1, 1), dispatched straight
     * to the view, so the taps need no real time between them.
     */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    @Test
    public void anUncaughtExceptionEndsTheAppAndOpensTheCrashScreen() {
        AppDriver app = AppDriver.launch();
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is called on the test thread; runUntilExit yields the exit code it reached,
        // expected to be 10.
        Integer exit = AppDriver.runUntilExit(
                () -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));

        assertEquals(Integer.valueOf(10), exit);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // After the handler runs, a different default handler is installed in its place.
        assertNotSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        Intent started = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(UncaughtExceptionActivity.class.getName(), started.getComponent().getClassName());

        // The intent the handler started is built as the activity, so the crash run and the direct
        // run share one screen.
        Robolectric.buildActivity(UncaughtExceptionActivity.class, started).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.theme_uncaught_exception_message), message(dialog));
        // Domwatch's reporter does not offer the trace: six taps change nothing
        tap(dialog.findViewById(R.id.theme_popup_dialog_message), 6);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aReportingCrashScreenShowsItsMessageThenTheTraceAfterSixTaps() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UncaughtExceptionActivity.class)
                .putExtra("extraKeyMessage", "Sorry")
                .putExtra("uea_bkb_st", true)
                .putExtra("extraKeyThrowable", new IllegalStateException("boom"));
        UncaughtExceptionActivity activity = Robolectric.buildActivity(UncaughtExceptionActivity.class, intent).setup().get();
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("Sorry", message(first));

        // Five taps keep the same dialog; the sixth opens a new one whose text holds the
        // exception's "class: message" line.
        tap(first.findViewById(R.id.theme_popup_dialog_message), 5);
        assertSame(first, ShadowDialog.getLatestDialog());
        tap(first.findViewById(R.id.theme_popup_dialog_message), 1);
        Dialog trace = ShadowDialog.getLatestDialog();
        assertNotSame(first, trace);
        assertTrue(message(trace).contains("java.lang.IllegalStateException: boom"));

        // Dismissing the trace dialog with its primary button ends the activity.
        trace.findViewById(R.id.theme_popup_dialog_button_primary).performClick();
        assertTrue(activity.isFinishing());
    }
}
