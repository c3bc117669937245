/*
 * Checks how app-manager outcomes are reported. A server error from the identities update becomes
 * an error tag in the session's preferences, and an HttpException becomes a short coded value.
 * Before each test the store factories' static instances are cleared and a usage session is
 * started, so the tags land in that session. sessionTags reads them back as one string from the
 * com.welvelia.android.sea.elements preferences.
 */
package com.welvelia.android.sea.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StoreFactoryImpl;
import com.welvelia.android.sea.errors.report.ThrowableReportBuilder;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.f.report.WsSunConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.StandIns;

/** Outcomes of the app-manager services become tags of the current usage session, errors in a short coded form. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private HomescopeApplication app;

    @Before
    public void resetTheClients() throws Exception {
        for (Class<?> factory : new Class<?>[] {StaticStoreFactory.class, StoreFactoryImpl.class}) {
            Field instance = factory.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = (HomescopeApplication) RuntimeEnvironment.getApplication();
        app.getSessionManager().startSession("manual");
    }

    private String sessionTags() {
        return app.getSharedPreferences("com.welvelia.android.sea.elements", Context.MODE_PRIVATE).getAll().values().toString();
    }

    @Test
    public void aServiceErrorIsKeptAsAnErrorTagWithItsServerCode() {
        // Set before the call so the identities update is answered with server code 42.
        StandIns.current().appManager().errorCode = 42;

        UpdateAppManager update = app.getUpdateAppManager();

        // checkIdentities returns true even though the service answered with an error; the error
        // itself is read from getUpdateResult.
        assertTrue(update.checkIdentities(null));

        assertEquals("42", update.getUpdateResult().error.code);
        // A failed update leaves the clock offset at 0.
        assertEquals(0, SessionStore.getInstance().getTimeOffset(app));
        String tags = sessionTags();
        // The tag joins the service name, the outcome and ws:code:message with | between the
        // parts.
        assertTrue(tags, tags.contains("ws_sun_updateapp_v1|error|ws:42:stand-in error 42"));
    }

    @Test
    public void anHttpErrorIsCodedAndLongValuesAreCut() {
        // A 31-character prefix plus 30 repeats of six letters gives 211 characters, well over the
        // 100 the report keeps.
        StringBuilder longMessage = new StringBuilder("java.lang.NullPointerException ");
        for (int i = 0; i < 30; i++) {
            longMessage.append("abcdef");
        }

        String value = ((ThrowableReportBuilder) WsSunConfig.createErrorReport().setType(WsSunConfig.useAppService).setKey("error"))
                .setThrowable(new HttpException(503, longMessage.toString())).build().getValue();

        // The value starts with http:503:, and the exception's full class name is shortened to
        // NPE.
        assertTrue(value, value.startsWith("http:503:NPE abcdef"));
        // After shortening, the value is cut to exactly 100 characters.
        assertTrue(value, value.length() == 100);
    }
}
