/*
 * Drives the application's AlertWebService with queued calls whose answers arrive through
 * ResponseCallback, and reads the alert cache back with queueCachedAlerts. The first test fills
 * the cache from the gateway's list, then fetches one alert, marks it read and fetches it again.
 * The second test feeds a pushed XML stream straight to parseAlertStream and shows that a push
 * adds to the cache while a later list replaces it.
 */
package com.welvelia.android.homescope.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.Announcement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The alert service calls and their parser against the gateway stand-in, and the cache rules they keep. */
@RunWith(RobolectricTestRunner.class)
public class AlertWebServiceTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AlertWebService service;

    @Before
    public void start() throws Exception {
        HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();
        // the stand-in's account, as the sign-in page stores it
        app.getSettingsStore().setLogin("demo@example.org");
        app.getSettingsStore().setPassword("Demo-1234");
        // The service is taken only after the login and password are stored, so every call the
        // tests queue runs with them.
        service = app.getAlertWebService();
    }

    /** Waits for the callback of a queued call; returns its result, or the error it reported. */
    private static final class Reply implements ResponseCallback {
        /**
         * The fields are volatile because the callback can run on a thread other than the one
         * polling in await.
         */
        volatile boolean done;
        volatile Object result;
        volatile ServiceException error;

        @Override
        public void onSuccess(Object result, Object... args) {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(ServiceException error, Object... args) {
            this.error = error;
            done = true;
        }

        /**
         * Polls up to 300 times with 20 ms sleeps, about 6 s in all, and idles the main looper
         * each round so callbacks posted to the main thread are delivered. It then fails if no
         * answer came, or if an error did.
         */
        Object await() throws InterruptedException {
            for (int i = 0; i < 300 && !done; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the call answered", done);
            // The message is null when there is no error, and then assertNull passes. When there
            // is an error, the failure text names its class, code and message.
            assertNull(error == null ? null : error.getClass().getName() + " " + error.getCode() + " " + error.getMessage(), error);
            return result;
        }
    }

    private List<Announcement> cached() throws InterruptedException {
        Reply reply = new Reply();
        // Reads only what is already cached, so each test queues a list first.
        service.queueCachedAlerts(6, 0, reply, 0);
        return Announcement.castToList(reply.await());
    }

    private static List<Long> ids(List<Announcement> alerts) {
        List<Long> ids = new ArrayList<>();
        for (Announcement a : alerts) {
            ids.add(a.announcementId);
        }
        return ids;
    }

    @Test
    public void theListIsReadWithRecipientsAndVideosAndAnAlertIsFoundById() throws Exception {
        Reply list = new Reply();
        service.queueListAlerts(6, 0, list, 0);
        list.await();

        // The list answer holds two alerts; the second test shows their ids are 201 and 202.
        List<Announcement> alerts = cached();
        assertEquals(2, alerts.size());
        Reply byId = new Reply();
        service.queueAlertById(201, 6, 0, byId, 0);
        Announcement motion = (Announcement) byId.await();
        assertEquals("Motion detected: Hall", motion.getDescription());
        assertEquals("14/12/2026 18:02", motion.getDate());
        assertTrue(motion.isNew());
        assertTrue(motion.getPicture().endsWith("/stand-in/records/alert201.jpg"));
        assertEquals("+33600000012", motion.getOptions().get(0).getValue());
        assertEquals(1, motion.getDetails().size());
        assertTrue(motion.getDetails().get(0).getSummary().endsWith("/stand-in/records/alert201.mp4"));

        // Marking the alert read must reach the gateway, which records alert:201, before the next
        // fetch reports it as no longer new.
        Reply read = new Reply();
        service.queueMarkAlertRead(201, 6, 0, read, 0);
        read.await();
        Reply again = new Reply();
        service.queueAlertById(201, 6, 0, again, 0);
        assertFalse("marked read once the gateway took it", ((Announcement) again.await()).isNew());
        assertTrue(appRule.standIns().gateway().commands.contains("alert:201"));
    }

    @Test
    public void aPushedStreamAddsToTheCacheWhileAListReplacesIt() throws Exception {
        Reply list = new Reply();
        service.queueListAlerts(6, 0, list, 0);
        list.await();

        String pushed = "<ALERTS><ALERT><ID>301</ID><TEXT>Smoke detected: Kitchen</TEXT><DATE>15/12/2026 01:00</DATE>"
                + "<NEW>1</NEW><TIMESTAMP>1797296400</TIMESTAMP></ALERT></ALERTS>";
        // The stream is handed in directly, as a push would deliver it. It returns true and adds
        // alert 301 next to the two already cached.
        assertTrue(service.parseAlertStream(new ByteArrayInputStream(pushed.getBytes(StandardCharsets.UTF_8)), null));
        assertTrue(ids(cached()).containsAll(java.util.Arrays.asList(201L, 202L, 301L)));

        // Alert 301 was never on the gateway, so the next list, which replaces the cache, drops it
        // along with the deleted 201.
        appRule.standIns().gateway().deleteAlert(201);
        Reply again = new Reply();
        service.queueListAlerts(6, 0, again, 0);
        again.await();
        assertEquals(java.util.Collections.singletonList(202L), ids(cached()));
    }
}
