/*
 * Checks that events posted by a Module and answers sent through ApplicationManager are each
 * delivered once, on a thread that ends afterwards. OneEventModule posts DONE from execute and
 * records the thread that runs handleEvent. The first test listens for DONE and captures the
 * delivering thread. The second posts ANSWER through a manager whose provider lists only this
 * module. Both join the captured thread for up to 2000 ms, then require it to have stopped and the
 * queue to be empty, which rules out a second delivery.
 */
package com.welvelia.android.module.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welvelia.android.module.event.listener.NoOpModuleEventListener;

import com.welvelia.android.manager.ApplicationManager;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** A module's events reach its listener on a timer of their own, which ends once the event is delivered. */
public class ModuleEventsTest {

    private static final EventType DONE = new EventType("DONE");

    /** A start-up step that reports one event and waits for one answer, as the init-app step does. */
    public static final class OneEventModule extends Module {
        public static final CheckEvent ANSWER = new CheckEvent("ANSWER");
        /**
         * Capacity 2, so a second, unexpected delivery still fits and is caught by the size check
         * instead of making add throw.
         */
        final BlockingQueue<Thread> answeredOn = new ArrayBlockingQueue<>(2);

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

        @Override
        public void handleEvent(CheckEvent eventType, Object... args) {
            answeredOn.add(Thread.currentThread());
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
        // poll waits up to 5 seconds and gives null when nothing arrived, which then fails the
        // test at join.
        Thread timer = deliveredOn.poll(5, TimeUnit.SECONDS);
        // Gives the delivering thread up to 2000 ms to finish after delivery before isAlive is
        // checked.
        timer.join(2000);

        assertEquals("arg", args.poll());
        assertFalse(timer.getName() + " still runs", timer.isAlive());
        // An empty queue after the first poll means the event was delivered exactly once.
        assertEquals(0, deliveredOn.size());
    }

    @Test
    public void aDialogAnswerReachesTheModuleThatDeclaresItAndItsTimerThreadEnds() throws Exception {
        final OneEventModule module = new OneEventModule(null);
        // Only the module list matters here: the provider returns this one module, so ANSWER has a
        // single module to reach.
        ApplicationManager manager = new ApplicationManager(null, new ModuleProvider() {
            @Override
            public List<Module> listModules(ApplicationManager m) {
                return Collections.<Module>singletonList(module);
            }

            @Override
            public String getApplicationId() {
                return "app";
            }

            @Override
            public String getApplicationKey() {
                return "1.0";
            }

            @Override
            public String getVersionName() {
                return "device";
            }

            @Override
            public int getVersionCode() {
                return 1;
            }
        }, null, null, null);

        // ANSWER is declared on OneEventModule, and the manager must route it to that module's
        // handleEvent, whose thread is then captured.
        manager.postModuleEvent(OneEventModule.ANSWER);
        Thread timer = module.answeredOn.poll(5, TimeUnit.SECONDS);
        timer.join(2000);

        assertFalse(timer.getName() + " still runs", timer.isAlive());
        assertEquals(0, module.answeredOn.size());
    }
}
