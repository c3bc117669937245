/*
 * Checks how the application's task scheduler runs a unit of work. call() runs on a thread other
 * than the main one, and the outcome reaches onFinish or onError on the main thread once the main
 * looper is drained. A true return finishes; a thrown exception or a false return is reported as
 * an error, with the exception passed on, or null for a plain false. runAndDeliver keeps the order
 * every test needs: schedule, wait for the worker, then idle the main looper.
 */
package com.welvelia.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The application's task scheduler: work runs on its workers and the outcome comes back on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    /** A unit of work as the gateway commands hand it over; it records what the scheduler tells it. */
    private static final class RecordingWork implements TaskTypes.Work {
        /**
         * A synchronized list, since scheduler callbacks and the test thread both touch it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch ran = new CountDownLatch(1);
        final Exception failure;
        final boolean outcome;
        /**
         * Volatile because these are written on the worker or main thread and read afterwards by
         * the test thread.
         */
        volatile Thread worker;
        volatile Thread callbacks;
        volatile Throwable error;

        RecordingWork(boolean outcome, Exception failure) {
            this.outcome = outcome;
            this.failure = failure;
        }

        @Override
        public boolean call() throws Exception {
            worker = Thread.currentThread();
            ran.countDown();
            if (failure != null) {
                throw failure;
            }
            return outcome;
        }

        @Override
        public void setProgressListener(TaskTypes.ProgressListener<Integer> listener) {
        }

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }

        @Override
        public void onError(Throwable e) {
            callbacks = Thread.currentThread();
            error = e;
            calls.add("error");
        }

        @Override
        public void onFinish() {
            callbacks = Thread.currentThread();
            calls.add("finish");
        }
    }

    /**
     * Waits up to five seconds for call() to begin. The short sleep gives the worker time to
     * finish and post its outcome, and idling the main looper then runs that posted callback. If
     * the wait times out, await just returns false and the thread assertions fail instead.
     */
    private static void runAndDeliver(RecordingWork work) throws InterruptedException {
        TaskSchedulerApi scheduler = ((HomescopeApplication) RuntimeEnvironment.getApplication()).getTaskScheduler();
        scheduler.schedule(work, 0, 1);
        work.ran.await(5, TimeUnit.SECONDS);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledWorkRunsOnAWorkerAndFinishesOnTheMainThread() throws Exception {
        RecordingWork work = new RecordingWork(true, null);

        runAndDeliver(work);

        assertNotSame(Looper.getMainLooper().getThread(), work.worker);
        assertSame(Looper.getMainLooper().getThread(), work.callbacks);
        // Only "finish" is recorded: neither onStart nor onStop was called for this run.
        assertEquals(Collections.singletonList("finish"), work.calls);
    }

    @Test
    public void workThatThrowsOrFailsIsReportedAsAnError() throws Exception {
        IllegalStateException boom = new IllegalStateException("gateway down");
        RecordingWork throwing = new RecordingWork(true, boom);
        RecordingWork failing = new RecordingWork(false, null);

        runAndDeliver(throwing);
        runAndDeliver(failing);

        assertEquals(Collections.singletonList("error"), throwing.calls);
        assertSame(boom, throwing.error);
        assertEquals(Collections.singletonList("error"), failing.calls);
        // A false return without an exception still reaches onError, with a null throwable.
        assertEquals(null, failing.error);
    }
}
