/*
 * Robolectric tests of the push path, played end to end inside one process. A push's data is built
 * as a Bundle and handed to a newly created IpListenerService. The HomeAlertService it starts is
 * then read from the application's shadow and run until it stops itself. The notification is read
 * from the NotificationManager shadow, and its intents are sent back the same way. Each helper
 * clears the shadow's started-service queue first, so the service it runs is the one its own step
 * started.
 */
package com.welvelia.android.alerting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.welvelia.android.alerting.ip.AlertInstanceIDListenerService;
import com.welvelia.android.alerting.ip.IpListenerService;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.enabler.alerting.HomeAlertService;
import com.welvelia.android.manager.alerting.AlertingPreferences;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StoreFactoryImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/**
 * Push alerts: a message delivered to the Firebase service as Android would becomes a notification of the alert
 * service, whose actions come back to that service; and the push registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {

    /**
     * As a JUnit rule it runs around each test; launchAndSignIn and launchPastStart return the
     * driven app, and standIns() gives the servers whose received bodies are inspected.
     */
    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * Set only by the tests that launch the activity; the others work on the application object
     * and leave it null.
     */
    private AppDriver app;

    private static HomescopeApplication application() {
        return (HomescopeApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Sender and message id are put first, so a pair with the same key replaces them. An odd
     * number of arguments fails with ArrayIndexOutOfBoundsException on the missing value.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle b = new Bundle();
        b.putString("from", "/topics/home");
        b.putString("google.message_id", "m-1");
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(b);
    }

    /** Delivers the message as the push client would, then runs the service it starts, as Android would. */
    private static void deliver(RemoteMessage message) throws InterruptedException {
        // Cleared so runStartedService reads the service this delivery started, not one left from
        // an earlier step.
        shadowOf(application()).clearStartedServices();
        // A new listener service per message, created and then called directly, as the push client
        // calls onMessageReceived.
        Robolectric.buildService(IpListenerService.class).create().get().onMessageReceived(message);
        runStartedService();
    }

    /** Runs the service started last (the alert service) until it stops itself. */
    private static void runStartedService() throws InterruptedException {
        // getNextStartedService takes the oldest queued intent; with the queue just cleared, that
        // is the one this step started.
        Intent started = shadowOf(application()).getNextStartedService();
        assertNotNull("the alert service is started", started);
        // Built with the started intent and given one start command (no flags, start id 1), as
        // Android does after startService.
        HomeAlertService service = Robolectric.buildService(HomeAlertService.class, started).create().startCommand(0, 1).get();
        // At most 200 rounds of 25 ms, about 5 s of real time; each round also runs the main
        // looper's pending work.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the alert service handled its intent", shadowOf(service).isStoppedBySelf());
    }

    /** Sends the notification's intent, as the notification shade would, and runs the service it starts. */
    private static void send(PendingIntent intent) throws Exception {
        shadowOf(application()).clearStartedServices();
        intent.send();
        runStartedService();
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void aPushedAlertShowsANotificationWhoseTapOpensTheAlertInTheApp() throws Exception {
        app = appRule.launchAndSignIn();
        // A version 1 system alert with a title, a body, a default action link into the app and
        // one button.
        deliver(message("sun_push_version", "1", "type", "system", "title", "Alarm", "body_text", "Motion detected: Hall",
                "default_action_url", "examplehome://alert/alert/201",
                "btn1.label", "Call", "btn1.action_url", "tel:112"));

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Alarm", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Motion detected: Hall", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The body is also set as the expanded big-text form.
        assertEquals("Motion detected: Hall", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, n.actions.length);
        assertEquals("Call", n.actions[0].title.toString());

        // Cleared so the next started activity read below is the one the tap opens.
        shadowOf(application()).clearNextStartedActivities();
        // send() runs the alert service the content intent reaches; the activity intent that
        // service starts holds the link.
        send(n.contentIntent);
        Intent view = shadowOf(application()).getNextStartedActivity();
        assertEquals("examplehome://alert/alert/201", view.getDataString());
        // Tapping the body also removes the notification.
        assertTrue("the notification is closed", notifications().isEmpty());

        // The link is handed to the running activity through newIntent, as Android delivers a link
        // to an app already shown.
        app.controller.newIntent(view);
        // Waits for a text of the loaded alert page, which appears only once its data has arrived.
        app.awaitUntil(() -> app.visibleTexts().contains("+33600000012"));
        assertEquals(Collections.singletonList("/alert/201"), app.pagePaths());
        assertTrue(app.visibleTexts().contains("Motion detected: Hall"));
    }

    @Test
    public void aPushIsShownOnlyToASignedInUserWithAlertingOnAndAKnownVersion() throws Exception {
        // Kept for reuse: it has the supported version and a body, so it must show once every
        // other condition holds.
        RemoteMessage push = message("sun_push_version", "1", "type", "system", "body_text", "Door opened");
        deliver(push);
        assertTrue("nobody is signed in", notifications().isEmpty());

        application().getSettingsStore().setLogin("demo@example.org");
        // Now signed in, but version 2 is still refused.
        deliver(message("sun_push_version", "2", "type", "system", "body_text", "Door opened"));
        assertTrue("a version this app does not know", notifications().isEmpty());

        AlertingPreferences.setAlertingEnabled(application(), false);
        deliver(push);
        assertTrue("alerting is off", notifications().isEmpty());

        AlertingPreferences.setAlertingEnabled(application(), true);
        // The same push shows exactly one notification once alerting is on again, so the earlier
        // refusals left nothing behind.
        deliver(push);
        assertEquals(1, notifications().size());
    }

    @Test
    public void theNotificationCarriesSoundVibrationItsPictureAndItsButtonsButNotTheCloseOne() throws Exception {
        application().getSettingsStore().setLogin("demo@example.org");
        deliver(message("sun_push_version", "1", "type", "system", "body_text", "Door opened", "sound", "default",
                "btn1.label", "Open", "btn1.action_url", "http://gateway.example/_openapp/pt.meo.android.smarthome",
                "btn2.label", "Close", "btn2.action_url", "http://gateway.example/_close",
                "btn3.label", "Site", "btn3.action_url", "http://gateway.example/_openbrowser/https%3A%2F%2Fexample.org%2Fhelp"));
        Notification n = notifications().get(0);
        // A sound of "default" sets both the default sound and the default vibration flags.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        // Three buttons arrive but two actions remain: the one whose link closes is dropped, and
        // the others come in reverse order, the third button first.
        assertEquals(2, n.actions.length);
        assertEquals("Site", n.actions[0].title.toString());
        assertEquals("Open", n.actions[1].title.toString());

        send(n.actions[0].actionIntent);
        // The browser button opens its percent-encoded target in decoded form.
        assertEquals("https://example.org/help", shadowOf(application()).getNextStartedActivity().getDataString());

        send(n.actions[1].actionIntent);
        // The app button starts a main launch whose extra holds the package taken from its link.
        Intent launch = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("pt.meo.android.smarthome",
                launch.getStringExtra("com.welvelia.android.applicationmanager.trigger.method.from_alert"));

        // Without a sound key only the vibration flag is set, and with no image no picture is
        // attached.
        deliver(message("sun_push_version", "1", "type", "system", "body_text", "Door opened"));
        assertEquals("no sound: vibration only", Notification.DEFAULT_VIBRATE, notifications().get(0).defaults);
        assertNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));

        // with a picture, the expanded notification shows it once it is loaded
        deliver(message("sun_push_version", "1", "type", "system", "body_text", "Door opened",
                "image_url", "http://content.example/ANDROID_FILES/pt.meo.android.smarthome/crossref/fr/icons/app.png"));
        // The picture is fetched in the background, so the notification is polled for up to 200 ×
        // 25 ms = 5 s, running the main looper each time.
        for (int i = 0; i < 200 && notifications().get(0).extras.get(Notification.EXTRA_PICTURE) == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void theStartRegistersThePushTokenAndAPushActionReportsItToTheAppManager() throws Exception {
        // the store factory keeps its clients for the process: built again for this test's application
        for (Class<?> factory : new Class<?>[] {StaticStoreFactory.class, StoreFactoryImpl.class}) {
            // Clearing each factory's static instance makes the next access build it against this
            // test's application instead of one kept from an earlier test.
            ReflectionHelpers.setStaticField(factory, "instance", null);
        }
        app = appRule.launchPastStart();
        Intent registration = null;
        // Drains the whole started-service queue and keeps the last HomeAlertService intent that
        // has no action, which is the registration request.
        for (Intent started; (started = shadowOf(application()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(HomeAlertService.class.getName()) && started.getAction() == null) {
                registration = started;
            }
        }
        assertNotNull("the start asks the alert service to register", registration);
        HomeAlertService service = Robolectric.buildService(HomeAlertService.class, registration).create().startCommand(0, 1).get();
        // Waits up to 200 × 25 ms for the service to stop itself; unlike runStartedService, the
        // main looper is not run here.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }
        // The registration store records that the registration was sent.
        assertTrue(IpRegistrationStore.isIpRegSent(application()));

        application().getSettingsStore().setLogin("demo@example.org");
        // A default action whose link closes.
        deliver(message("sun_push_version", "1", "type", "system", "body_text", "Door opened", "default_action_url", "http://gateway.example/_close"));
        send(notifications().get(0).contentIntent);
        // Tapping a closing action leaves the notification in place, unlike the opening link in
        // the first test.
        assertEquals("a close action leaves the notification", 1, notifications().size());
        String token = FirebaseInstanceId.getInstance().getToken();
        boolean sent = false;
        // Polls up to 100 × 50 ms = 5 s for a report body that has sessions and an application
        // whose pushToken equals the current token.
        for (int i = 0; i < 100 && !sent; i++) {
            Thread.sleep(50);
            // Each round reads an array copy of the received bodies rather than iterating the live
            // list.
            for (JsonObject body : appRule.standIns().appManager().bodies.toArray(new JsonObject[0])) {
                JsonObject application = body.getAsJsonObject("application");
                sent |= body.has("sessions") && application.has("pushToken") && token.equals(application.get("pushToken").getAsString());
            }
        }
        assertTrue("the push action's report carries the token", sent);

        // The flag is reset, so only a new registration can set it again.
        IpRegistrationStore.setIpRegSent(application(), false);
        shadowOf(application()).clearStartedServices();
        // A token refresh is delivered to the instance-id service as Android would, and the
        // service it starts is run until it stops.
        Robolectric.buildService(AlertInstanceIDListenerService.class).create().get().onTokenRefresh();
        runStartedService();
        assertTrue("a new token is registered again", IpRegistrationStore.isIpRegSent(application()));
    }
}
