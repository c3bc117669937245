package com.welvelia.android.module.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welvelia.android.module.event.listener.NoOpModuleEventListener;

import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** A module's events reach its listener on a timer of their own, which ends once the event is delivered. */
public class ModuleEventsTest {

    private static final EventType DONE = new EventType("DONE");

    /** A start-up step that reports one event, as the init-app and alerting steps do. */
    private static final class OneEventModule extends Module {
        OneEventModule(ModuleEventListener listener) {
            super(ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE, 1, "one event", listener);
        }

        @Override
        public boolean checkPrecondition() {
            return true;
        }

        @Override
        public void init() {
        }

        @Override
        public void execute() {
            postEvent(DONE, "arg");
        }

        @Override
        public void complete() {
        }
    }

    @Test
    public void anEventIsDeliveredOnceAndItsTimerThreadEnds() throws Exception {
        final BlockingQueue<Thread> deliveredOn = new ArrayBlockingQueue<>(2);
        final BlockingQueue<Object> args = new ArrayBlockingQueue<>(2);
        Module module = new OneEventModule(new NoOpModuleEventListener() {
            @Override
            public void onEvent(Module source, EventType eventType, Object... a) {
                args.add(a[0]);
                deliveredOn.add(Thread.currentThread());
            }
        });

        module.execute();
        Thread timer = deliveredOn.poll(5, TimeUnit.SECONDS);
        timer.join(2000);

        assertEquals("arg", args.poll());
        assertFalse(timer.getName() + " still runs", timer.isAlive());
        assertEquals(0, deliveredOn.size());
    }
}
