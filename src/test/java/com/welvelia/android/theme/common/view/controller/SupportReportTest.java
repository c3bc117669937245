/*
 * Opens /theme/support through the application's navigator, taps the send button, and reads the
 * one activity it starts. That activity is a chooser titled with the support string that wraps an
 * ACTION_SEND mail intent. The mail has type message/rfc822, a subject built from the app name and
 * version, a single fixed recipient, and a body that starts with the report's intro text followed
 * by lines of the form key [value].
 */
package com.welvelia.android.theme.common.view.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import pt.meo.android.smarthome.R;

/** The support page: its send button hands an e-mail with the device report to a mail application. */
@RunWith(RobolectricTestRunner.class)
public class SupportReportTest {

    @Rule
    public final AppRule appRule = new AppRule();

    @Test
    public void theSendButtonOpensAMailWithTheDeviceReport() {
        AppDriver app = AppDriver.launch();
        ((HomescopeApplication) app.activity().getApplication()).getNavigator().navigate("/theme/support");
        app.idle();
        assertEquals(Collections.singletonList("/theme/support"), app.pagePaths());

        app.tap("theme_report_send");
        // getNextStartedActivity returns the first started activity, so the chooser must be the
        // first thing the tap starts.
        Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.activity().getString(R.string.theme_help_home_about_support),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The mail itself travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.activity().getString(R.string.theme_help_report_subject, "Homescope", "1.0"),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"support@example.com"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(app.activity().getString(R.string.theme_help_report_body_inner)));
        // Each report line is a name with its value in brackets. For java.version only the opening
        // bracket is checked, since the value depends on the JVM running the test.
        assertTrue(body.contains("common.version.sdk [35]"));
        assertTrue(body.contains("sea.platform.name [android]"));
        assertTrue(body.contains("system.props.java.version ["));
    }
}
