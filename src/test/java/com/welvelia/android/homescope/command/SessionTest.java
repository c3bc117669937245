/*
 * Runs the sign-in through AppDriver against the gateway from appRule.standIns(), changing the
 * account first where a test needs it. It checks pages, dialogs, stored settings and the order of
 * session commands the gateway recorded. The cases are a good sign-in followed by a new login
 * after the session expires, a blocked account, an account with every module flag at zero, and an
 * automatic sign-in from saved credentials.
 */
package com.welvelia.android.homescope.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.StateFlags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;

/** The gateway session (ApiService login, LoginXmlHandler, cookies, RetryTask) as the app's pages use it. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver app;

    private static HomescopeApplication application() {
        return (HomescopeApplication) RuntimeEnvironment.getApplication();
    }

    /** The commands the gateway stand-in recognised, of the session kinds only (a home page also fetches snapshots). */
    private List<String> sessionCommands() {
        List<String> out = new ArrayList<>();
        // Iterates over a copy, so commands recorded while the loop runs don't disturb it, and the
        // recorded order is kept.
        for (String c : new ArrayList<>(appRule.standIns().gateway().commands)) {
            if (c.equals("403") || c.startsWith("login") || c.startsWith("checkcode")) {
                out.add(c);
            }
        }
        return out;
    }

    @Test
    public void theSessionKeepsTheModulesThePushLoginAndTheCookieAndLogsInAgainAfterA403() {
        app = appRule.launchAndSignIn();
        StateFlags modules = application().getApiService().getHomeData();
        // The sign-in must leave all four modules on and neither account kind set.
        assertTrue(modules.isVideoEnabled() && modules.isAlarmEnabled() && modules.isComfortEnabled() && modules.isAutomationEnabled());
        assertFalse(modules.isHomescopeAccount() || modules.isSsoAccount());
        assertEquals("u1", application().getSettingsStore().getXmppLogin());
        String session = application().getApiService().getSessionId();
        assertFalse(session.isEmpty());

        // an expired session: a sensor refresh gets 403, logs in again once, and succeeds
        appRule.standIns().gateway().expireSessions();
        // Cleared after the expiry, so only commands caused from here on are counted.
        appRule.standIns().gateway().commands.clear();
        // A one-cell array lets the anonymous callback store the outcome; null means no answer
        // yet, which awaitUntil waits on.
        final Object[] outcome = {null};
        application().getAutomationLoader().sendSensorsMode(true, 1, 0, new ResponseCallback() {
            @Override
            public void onSuccess(Object result, Object... args) {
                outcome[0] = "success";
            }

            @Override
            public void onError(com.welvelia.android.common.error.ServiceException error, Object... args) {
                outcome[0] = error;
            }
        });
        app.awaitUntil(() -> outcome[0] != null);

        assertEquals("success", outcome[0]);
        // (the home page's own requests may meet the expired session too, and log in again as well)
        List<String> seen = sessionCommands();
        // At least one 403 must come before the last login, so a new login followed the refusal.
        // For example, 403 then login passes, while login then 403 fails.
        assertTrue(seen.indexOf("403") >= 0 && seen.indexOf("403") < seen.lastIndexOf("login"));
        // The new login gives a new session id.
        assertNotEquals(session, application().getApiService().getSessionId());
    }

    @Test
    public void aBlockedAccountComesBackToTheSignInPageWithTheServerError() {
        // The account is changed before launch, so the first sign-in meets it.
        appRule.standIns().gateway().account().addProperty("blocked", true);
        app = appRule.launchAndSignIn();

        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
        assertTrue(app.dialogTexts().contains("SSO_BLOCKED"));
        // Exactly two commands are recorded, so the refusal is not retried.
        assertEquals(Arrays.asList("checkcode", "login:SSO_BLOCKED"), sessionCommands());
        assertFalse(application().getSettingsStore().isLogged());
        // The refusal also clears the stored password.
        assertEquals("", application().getSettingsStore().getPassword());
    }

    @Test
    public void anAccountWithoutModulesIsRefusedWithItsOwnMessage() {
        JsonObject flags = appRule.standIns().gateway().account().getAsJsonObject("flags");
        // Iterates over a copy of the keys while setting each flag to 0.
        for (String k : new ArrayList<>(flags.keySet())) {
            flags.addProperty(k, 0);
        }
        app = appRule.launchAndSignIn();

        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
        // The message is built from three resources, with the last two filling the first one's
        // placeholders.
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.error_login_no_module,
                app.activity().getString(R.string.long_name), app.activity().getString(R.string.url_service))));
        assertFalse(application().getSettingsStore().isLogged());
    }

    @Test
    public void savedCredentialsWithAutoConnectSignInAtTheStartWithoutTheSignInPage() {
        // what an earlier sign-in with "remember me" left
        SettingsStore saved = application().getSettingsStore();
        saved.setLogin("demo@example.org");
        saved.setPassword("tok-demo-0001");
        saved.setAutoConnect(true);
        // Launches past the start page with no sign-in step, so the saved credentials and
        // auto-connect alone must sign in.
        app = appRule.launchPastStart();
        app.awaitUntil(() -> application().getSettingsStore().isLogged());

        assertEquals(Collections.singletonList("/wheel"), app.pagePaths());
        assertTrue(application().getSettingsStore().isLogged());
        // Only a login is sent and no checkcode, and the sign-in service's hit count stays 0, so
        // the sign-in page was never used.
        assertEquals(Collections.singletonList("login"), sessionCommands());
        assertEquals(0, appRule.standIns().signIn().hits.get());
    }
}
