package com.welvelia.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StoreFactoryImpl;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.sea.update.model.data.ServiceEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import stubs.AppManagerServer;
import stubs.StandIns;

/** The app-manager requests (init-app, usage ping, identities update) as the application sends them. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerRequestsTest {

    private AppManagerServer server;

    /** The factory keeps its clients for the process: they are built again under the stand-ins (and their CA). */
    @Before
    public void startStandIns() throws Exception {
        server = StandIns.start().appManager();
        for (Class<?> factory : new Class<?>[] {StaticStoreFactory.class, StoreFactoryImpl.class}) {
            Field instance = factory.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    private static void waitFor(AppDriver app, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            app.idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void theStartSendsInitAppWithTheApplicationAndDevice() throws Exception {
        AppDriver app = AppDriver.launch();
        waitFor(app, () -> server.initAppHits.get() > 0);

        assertEquals(1, server.initAppHits.get());
        JsonObject body = server.bodies.get(0);
        assertEquals(app.activity().getPackageName(), body.getAsJsonObject("application").get("id").getAsString());
        assertEquals("android", body.getAsJsonObject("os").get("name").getAsString());
        assertEquals(RequestManager.loadDeviceId(app.activity()), body.getAsJsonObject("device").get("id").getAsString());
    }

    @Test
    public void comingBackToTheForegroundSendsTheUsagePing() throws Exception {
        AppDriver app = AppDriver.launch();
        waitFor(app, () -> server.initAppHits.get() > 0);
        app.controller.pause().stop();
        app.controller.restart().start().resume();
        waitFor(app, () -> server.usageHits.get() > 0);

        assertEquals(1, server.usageHits.get());
    }

    @Test
    public void anIdentitiesUpdateStoresTheReplyAndTheServerClockDelta() {
        HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();
        server.clockOffsetSeconds = 3600;
        UpdateAppManager update = app.getUpdateAppManager();
        List<ServiceEntry> ids = Collections.singletonList(ServiceEntry.builder("user@example.net", "LOGIN").build());

        assertFalse(update.checkIdentities(ids));

        assertEquals(1, server.updateHits.get());
        assertTrue(update.getUpdateResult().isSuccess());
        assertEquals("user@example.net", update.getUpdateResult().applicationEntries.get(0).getValue());
        long delta = SessionStore.getInstance().getLastUpdate(app);
        assertTrue("delta " + delta, Math.abs(delta - 3600) <= 5);
    }

    @Test
    public void anErrorReplyBecomesAFailedUpdateWithTheServerCode() {
        HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();
        server.errorCode = 42;
        UpdateAppManager update = app.getUpdateAppManager();

        assertTrue(update.checkIdentities(null));

        assertEquals("42", update.getUpdateResult().error.code);
        assertEquals(0, SessionStore.getInstance().getLastUpdate(app));
    }
}
