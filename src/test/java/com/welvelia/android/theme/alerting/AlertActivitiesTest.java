/*
 * Drives the path from a push to the alert service's callback. A data message is handed to
 * IpListenerService, and the HomeAlertService it starts runs until it stops itself. The activity
 * intent it launches is then built into AlertDialogActivity or AlertWebViewActivity. Each test
 * acts on the shown dialog or web page and checks that an ALERT_CALLBACK intent reaches
 * HomeAlertService with the chosen action URL. Robolectric records started services and activities
 * in order, so push() and callback() each take the next one and have to be called in the order the
 * app starts them.
 */
package com.welvelia.android.theme.alerting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.welvelia.android.alerting.ip.IpListenerService;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.enabler.alerting.HomeAlertService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The activities a push opens while the app is in the background: the alert dialog over the lock screen and the
 * alert's web page; their buttons and links come back to the alert service.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertActivitiesTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * A login is stored before each test, so every push arrives with an account already set.
     */
    @Before
    public void signInAccount() {
        ((HomescopeApplication) RuntimeEnvironment.getApplication()).getSettingsStore().setLogin("demo@example.org");
    }

    /** Delivers the push as Android would, runs the alert service it starts, and returns the activity it opens. */
    private static Intent push(String... keyValues) throws InterruptedException {
        // The message carries the keys all tests share, then the test's own pairs; keyValues must
        // hold whole key-value pairs, since an odd count makes keyValues[i + 1] run past the end.
        Bundle b = new Bundle();
        b.putString("from", "/topics/home");
        b.putString("google.message_id", "m-2");
        b.putString("push_id", "p-2");
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        // The listener is expected to start HomeAlertService; that intent is taken from the
        // shadow's started-service queue and used to build the service.
        Robolectric.buildService(IpListenerService.class).create().get().onMessageReceived(new RemoteMessage(b));
        HomeAlertService service = Robolectric.buildService(HomeAlertService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // Polls at most 200 times 25 ms, about 5 s, idling the main looper between sleeps so
        // main-thread work can run until the service calls stopSelf.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The next started activity is the one the alert opened; none means the service showed
        // nothing.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the alert service opens an activity", opened);
        return opened;
    }

    /** The callback the activity hands back to the alert service. */
    private static Intent callback() {
        // Takes the next started service and requires it to be the ALERT_CALLBACK action addressed
        // to HomeAlertService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.welvelia.android.alerting.ALERT_CALLBACK", started.getAction());
        assertEquals(HomeAlertService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void aPopupAlertShowsItsDialogOverTheLockScreenAndItsButtonReachesTheAlertService() throws Exception {
        // A popup with a title, a body, a default action and one button labelled See; its intent
        // must open ALERT_DIALOG.
        Intent opened = push("sun_push_version", "1", "type", "popup", "title", "Alarm", "body_text", "Motion detected: Hall",
                "default_action_url", "examplehome://alert/alert/201",
                "btn1.label", "See", "btn1.action_url", "examplehome://alert/alert/201");
        assertEquals("com.welvelia.android.applicationmanager.ALERT_DIALOG", opened.getAction());

        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        // The window flag lets the activity show over the lock screen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(AppDriver.findText(dialog.getWindow().getDecorView(), "Alarm"));
        assertNotNull(AppDriver.findText(dialog.getWindow().getDecorView(), "Motion detected: Hall"));

        // Clicking See sends the button's action_url back with source 'popup' and finishes the
        // activity.
        AppDriver.findText(dialog.getWindow().getDecorView(), "See").performClick();
        ShadowLooper.idleMainLooper();
        Intent back = callback();
        assertEquals("examplehome://alert/alert/201", back.getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action"));
        assertEquals("popup", back.getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPopupWithoutButtonsOffersCancelAndShowAndEndsAtItsEndTime() throws Exception {
        // With no btn entries, the dialog falls back to the app's Cancel and Show labels; endtime
        // is one minute ahead.
        Intent opened = push("sun_push_version", "1", "type", "popup", "body_text", "Door opened",
                "default_action_url", "examplehome://alert/alert/202",
                "endtime", String.valueOf(System.currentTimeMillis() + 60000));
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(AppDriver.findText(dialog.getWindow().getDecorView(), activity.getString(pt.meo.android.smarthome.R.string.theme_btn_cancel)));
        // Show sends the default_action_url back.
        AppDriver.findText(dialog.getWindow().getDecorView(), activity.getString(pt.meo.android.smarthome.R.string.theme_btn_show)).performClick();
        assertEquals("examplehome://alert/alert/202",
                callback().getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action"));

        // A second activity from the same intent shows the dialog again; idling the looper 61 s
        // passes the endtime, and the activity finishes.
        Activity second = Robolectric.buildActivity(AlertDialogActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("the dialog ends at the alert's end time", second.isFinishing());
    }

    @Test
    public void aWebviewAlertShowsItsPageAndALinkIntoTheAppReachesTheAlertService() throws Exception {
        // A webview push: the intent must open WEBVIEW and carry the fetched page in its data
        // extra.
        Intent opened = push("sun_push_version", "1", "type", "webview", "body_text", "Offer",
                "webview_url", "http://gateway.example/alert/offer.html", "default_action_url", "examplehome://alert/alert/201");
        assertEquals("com.welvelia.android.applicationmanager.WEBVIEW", opened.getAction());
        assertNotNull("the page was fetched", opened.getStringExtra("com.welvelia.android.applicationmanager.alert.webview.data"));

        ActivityController<AlertWebViewActivity> shown = Robolectric.buildActivity(AlertWebViewActivity.class, opened).setup();
        Activity activity = shown.get();
        WebView web = (WebView) activity.findViewById(pt.meo.android.smarthome.R.id.theme_webview);
        // The page is loaded from that data with webview_url as base URL, so relative links
        // resolve against the page's own address.
        assertEquals("http://gateway.example/alert/offer.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        // A sub-resource error (isForMainFrame false, a missing image) must not close the alert,
        // and neither may the pause-to-resume cycle after it.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("http://gateway.example/alert/missing.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, null);
        assertFalse("a failed image leaves the alert open", activity.isFinishing());
        shown.pause().stop().restart().start().resume();
        assertFalse("coming back to the alert leaves it open", activity.isFinishing());

        boolean consumed = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "examplehome://alert/alert/201");
        assertTrue(consumed);
        assertEquals("examplehome://alert/alert/201",
                callback().getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action"));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
