package com.welvelia.android.module.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StandIns;

/** The start-up modules post their events on timers; each timer ends once its event is delivered. */
@RunWith(RobolectricTestRunner.class)
public class ModuleEventsTest {

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    private static List<String> eventThreads() {
        List<String> names = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().contains("ModuleEvent_")) {
                names.add(t.getName());
            }
        }
        return names;
    }

    @Test
    public void noEventTimerOutlivesTheStartUpModules() throws Exception {
        AppDriver app = AppDriver.launch();
        for (int i = 0; i < 20 && StandIns.current().appManager().initAppHits.get() == 0; i++) {
            app.idle();
        }
        assertTrue(StandIns.current().appManager().initAppHits.get() > 0);
        Thread.sleep(300);
        app.idle();

        for (Thread t : Thread.getAllStackTraces().keySet()) System.out.println("THREAD " + t.getName());
        assertEquals(new ArrayList<String>(), eventThreads());
    }
}
