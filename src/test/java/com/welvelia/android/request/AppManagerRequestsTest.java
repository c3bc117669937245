/*
 * Checks the requests the app sends to the app-manager server from appRule.standIns(): init-app on
 * start, a usage ping on return to the foreground, and an identities update on sign-in. The server
 * counts each kind in initAppHits, usageHits and updateHits and keeps every JSON body in bodies.
 * Each test waits with awaitUntil for its counter before asserting. resetTheClients runs before
 * every test so the store factories build their clients again.
 */
package com.welvelia.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StoreFactoryImpl;
import com.welvelia.android.sea.update.UpdateAppManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.AppManagerServer;

/** The app-manager requests (init-app, usage ping, identities update) as the application sends them. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerRequestsTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppManagerServer server;
    private AppDriver app;

    /** The factory keeps its clients for the process: they are built again under the stand-ins (and their CA). */
    @Before
    public void resetTheClients() throws Exception {
        server = appRule.standIns().appManager();
        // Each factory's static instance field is cleared through reflection, so the next use
        // builds a new instance instead of keeping one from an earlier test.
        for (Class<?> factory : new Class<?>[] {StaticStoreFactory.class, StoreFactoryImpl.class}) {
            Field instance = factory.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void theStartSendsInitAppWithTheApplicationAndDevice() throws Exception {
        app = appRule.launch();
        // Waits for the first init-app; the assert after it also proves no second one had been
        // sent by then.
        app.awaitUntil(() -> server.initAppHits.get() > 0);

        assertEquals(1, server.initAppHits.get());
        // Read as the init-app body: its application, os and device objects are checked against
        // the package name, android and the stored device id.
        JsonObject body = server.bodies.get(0);
        assertEquals(app.activity().getPackageName(), body.getAsJsonObject("application").get("id").getAsString());
        assertEquals("android", body.getAsJsonObject("os").get("name").getAsString());
        assertEquals(RequestManager.loadDeviceId(app.activity()), body.getAsJsonObject("device").get("id").getAsString());
    }

    @Test
    public void comingBackToTheForegroundSendsTheUsagePing() throws Exception {
        app = appRule.launch();
        app.awaitUntil(() -> server.initAppHits.get() > 0);
        // Pausing and stopping, then restarting and resuming the activity brings the app back to
        // the foreground, which must send exactly one usage ping.
        app.controller.pause().stop();
        app.controller.restart().start().resume();
        app.awaitUntil(() -> server.usageHits.get() > 0);

        assertEquals(1, server.usageHits.get());
    }

    @Test
    public void signingInSendsTheLoginIdentityAndKeepsTheServerClockDelta() throws Exception {
        // The server reports its clock 300 seconds ahead; the offset the app keeps must come out
        // within 5 seconds of that.
        server.clockOffsetSeconds = 300;
        app = appRule.launch();
        app.signIn();
        app.awaitUntil(() -> server.updateHits.get() > 0);

        assertEquals(1, server.updateHits.get());
        JsonObject update = null;
        // The last body with identities wins, so the asserts read the most recent update.
        for (JsonObject body : server.bodies) {
            update = body.has("identities") ? body : update;
        }
        JsonObject identity = update.getAsJsonObject("identities").getAsJsonArray("applicationIdentities").get(0).getAsJsonObject();
        assertEquals("demo@example.org", identity.get("value").getAsString());
        UpdateAppManager manager = ((HomescopeApplication) app.activity().getApplication()).getUpdateAppManager();
        assertTrue(manager.getUpdateResult().isSuccess());
        long delta = SessionStore.getInstance().getTimeOffset(app.activity());
        // The 5 second tolerance allows for time passing between the server's reply and the offset
        // being worked out.
        assertTrue("delta " + delta, Math.abs(delta - 300) <= 5);
    }
}
