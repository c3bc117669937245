package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import pt.meo.android.smarthome.R;
import stubs.GatewayServer;
import stubs.StandIns;

/** Web sign-in (/web_sdb) and the login page (/login), from the start, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StandIns standIns;
    private AppDriver app;

    @Before
    public void startStandIns() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void stopStandIns() {
        if (app != null) {
            app.close();
        }
        StandIns.stop();
    }

    private static SettingsStore store() {
        return ((HomescopeApplication) RuntimeEnvironment.getApplication()).getSyncManager();
    }

    /** The start ends on the web sign-in page. */
    private void launchToSignInPage() {
        app = AppDriver.launch();
        app.pastStart();
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
    }

    @Test
    public void webSignInFromTheStartOpensHomeWithTheStandInAccount() {
        launchToSignInPage();
        app.signIn();

        assertEquals(Collections.singletonList("/wheel"), app.pagePaths());
        assertTrue(store().isLogged());
        assertEquals("demo@example.org", store().getLogin());
        assertEquals("tok-demo-0001", store().getPassword());
        assertEquals("demo@example.org", store().getPtEmail());
        GatewayServer gateway = standIns.gateway();
        assertEquals("checkcode", gateway.commands.get(0));
        assertTrue(gateway.commands.contains("login"));
    }

    @Test
    public void aRedirectWithoutCodeShowsTheErrorAndOneWithAnotherStateIsIgnored() {
        launchToSignInPage();
        standIns.signIn().wrongStateNext();
        app.deliverSignInRedirect();
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
        assertTrue(app.dialogTexts().isEmpty());

        standIns.signIn().failNext();
        app.deliverSignInRedirect();
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.error_service_indisponible)));
        assertTrue(standIns.gateway().commands.isEmpty());
        assertFalse(store().isLogged());
    }

    private void openLoginPage() {
        launchToSignInPage();
        app.openLink("/login");
        assertEquals(Collections.singletonList("/login"), app.pagePaths());
    }

    private void logIn(String login, String password) {
        app.type("login_value", login);
        app.type("password_value", password);
        app.tap("valider_button");
        final String error = app.activity().getString(R.string.error_title);
        app.awaitUntil(() -> !app.pagePaths().contains("/login") || app.dialogTexts().contains(error));
    }

    @Test
    public void theLoginPageSignsInAndKeepsTheRememberMeChoice() {
        openLoginPage();
        assertTrue(((CheckBox) app.find("remember_me_checkbox")).isChecked());
        app.tap("remember_me_checkbox");
        logIn("demo@example.org", "Demo-1234");

        assertEquals(Collections.singletonList("/wheel"), app.pagePaths());
        assertTrue(store().isLogged());
        assertFalse(store().isAutoConnect());
        assertEquals("Demo-1234", store().getPassword());
        assertEquals("login", standIns.gateway().commands.get(0));
    }

    @Test
    public void aWrongPasswordShowsTheServerErrorAndClearsThePassword() {
        openLoginPage();
        logIn("demo@example.org", "nope");

        assertEquals(Collections.singletonList("/login"), app.pagePaths());
        assertTrue(app.dialogTexts().contains("WRONG_PASSWORD"));
        assertEquals("", ((EditText) app.find("password_value")).getText().toString());
        assertEquals("login:WRONG_PASSWORD", standIns.gateway().commands.get(0));
        assertFalse(store().isLogged());
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeAnyRequest() {
        openLoginPage();
        app.type("login_value", "demo@example.org");
        app.tap("valider_button");

        assertEquals(Collections.singletonList("/login"), app.pagePaths());
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.error_login_error_empty_password)));
        assertTrue(standIns.gateway().commands.isEmpty());
    }

    @Test
    public void theLoginPageShowsThePasswordOnDemandAndLinksToResetAndHelp() {
        openLoginPage();
        EditText password = (EditText) app.find("password_value");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        app.tap("display_password_checkbox");
        assertNull(password.getTransformationMethod());

        app.type("login_value", "demo@example.org");
        app.tap("forgotten_password_link");
        assertEquals(Collections.singletonList("/mdp"), app.pagePaths());
        assertEquals("demo@example.org", ((EditText) app.find("login_value")).getText().toString());

        app.back();
        assertEquals(Collections.singletonList("/login"), app.pagePaths());
        app.tap("login_help_icon");
        assertEquals(Collections.singletonList("/help/home/login"), app.pagePaths());
    }
}
