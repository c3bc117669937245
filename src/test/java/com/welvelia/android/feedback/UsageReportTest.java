/*
 * Robolectric tests of usage sessions and their report to the app-manager server that StandIns
 * runs. The servers start once for the class, before any application is created. The store
 * factories are then cleared so they are rebuilt against those servers. Each launched app is
 * closed after its test, and the servers stop after the last one. One test drives an alert
 * callback through HomeAlertService and inspects the last report body. The other checks that a
 * session id is the current epoch second shifted by the saved server offset.
 */
package com.welvelia.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.enabler.alerting.HomeAlertService;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StoreFactoryImpl;
import com.welvelia.android.sea.session.helper.SessionHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.AppManagerServer;
import stubs.StandIns;

/** Usage sessions kept by the feedback tracker and their report to the app-manager service. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {

    /**
     * Shared by both tests; its hit counter and body list keep growing across tests, so counts are
     * taken relative to a start value.
     */
    private static AppManagerServer server;

    /**
     * The application builds its report client while it is created, before a test method runs, and the factory keeps it
     * for the process: the stand-ins (and their CA) are started first, and the factory is built again under them.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        server = StandIns.start().appManager();
        for (Class<?> factory : new Class<?>[] {StaticStoreFactory.class, StoreFactoryImpl.class}) {
            Field instance = factory.getDeclaredField("instance");
            // setAccessible lets the private static field be written, and set(null, null) clears a
            // static field, which needs no instance.
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private AppDriver app;

    @After
    public void closeTheApp() {
        // Only the launching test sets app; the other test leaves it null, so there is nothing to
        // close.
        if (app != null) {
            app.close();
        }
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void anAlertActionReportsTheSessionOfTheLaunch() throws Exception {
        // Read before the launch so only the reports this test causes are counted.
        int before = server.reportHits.get();
        app = AppDriver.launch();
        Bundle alert = new Bundle();
        alert.putString("sun_push_version", "1");
        alert.putString("campaign_id", "c7");
        // An alert callback carrying the alert data bundle (version 1, campaign c7), the action
        // link that closes, and "notification" as its source.
        Intent callback = new Intent(app.activity(), HomeAlertService.class)
                .setAction("com.welvelia.android.alerting.ALERT_CALLBACK")
                .putExtra("com.welvelia.android.applicationmanager.alert.data", alert)
                .putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action", "examplehome://alert/_close")
                .putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source", "notification");
        // handleIntent runs the intent service's work on the test thread, with no queue in
        // between.
        Robolectric.buildIntentService(HomeAlertService.class, callback).create().handleIntent();
        // Polls up to 50 × 100 ms = 5 s for the hit counter to move.
        for (int i = 0; i < 50 && server.reportHits.get() == before; i++) {
            Thread.sleep(100);
        }

        // Exactly one new report, not several.
        assertEquals(before + 1, server.reportHits.get());
        JsonObject body = server.bodies.get(server.bodies.size() - 1);
        JsonArray sessions = body.getAsJsonArray("sessions");
        // The last session is taken as this launch; it must be manual and carry the campaign id
        // among its tags.
        JsonObject launch = sessions.get(sessions.size() - 1).getAsJsonObject();
        assertEquals("manual", launch.get("trigger").getAsString());
        assertTrue(launch.getAsJsonArray("tags").toString().contains("c7"));
    }

    @Test
    public void sessionIdsFollowTheServerClockDelta() {
        HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();
        SessionHelper cache = StaticStoreFactory.getInstance().getSessionHelper();
        // Saves a server clock offset of 7200 s, two hours ahead of the device.
        SessionStore.getInstance().saveTimeOffset(app, 7200);

        long id = Long.parseLong(cache.createSessionId(app));

        // Example: at epoch second 1,000,000 the id must lie within 2 of 1,007,200, allowing the
        // clock to tick between creating the id and this check.
        assertTrue(Math.abs(id - (System.currentTimeMillis() / 1000 + 7200)) <= 2);
    }
}
