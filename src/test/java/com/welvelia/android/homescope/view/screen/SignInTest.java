package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import pt.meo.android.smarthome.R;
import stubs.GatewayServer;

/** Web sign-in (/web_sdb) and the login page (/login), from the start, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * The driver of the launched activity, not the application, despite its name.
     */
    private AppDriver app;

    /**
     * The store is read from the Robolectric application afresh on each call.
     */
    private static SettingsStore store() {
        return ((HomescopeApplication) RuntimeEnvironment.getApplication()).getSettingsStore();
    }

    /** The start ends on the web sign-in page. */
    private void launchToSignInPage() {
        app = appRule.launchPastStart();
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
        GatewayServer gateway = appRule.standIns().gateway();
        assertEquals("checkcode", gateway.commands.get(0));
        assertTrue(gateway.commands.contains("login"));
    }

    @Test
    public void aRedirectWithoutCodeShowsTheErrorAndOneWithAnotherStateIsIgnored() {
        launchToSignInPage();
        // A redirect whose state is not the page's own is ignored: the page stays and no dialog
        // opens.
        appRule.standIns().signIn().wrongStateNext();
        app.deliverSignInRedirect();
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
        assertTrue(app.dialogTexts().isEmpty());

        // A redirect without a code shows the service-unavailable error. Nothing reaches the
        // gateway and the store stays signed out.
        appRule.standIns().signIn().failNext();
        app.deliverSignInRedirect();
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.error_service_indisponible)));
        assertTrue(appRule.standIns().gateway().commands.isEmpty());
        assertFalse(store().isLogged());
    }

    @Test
    public void aRedirectWithoutCodeAfterComingBackToTheSignInPageShowsTheError() {
        launchToSignInPage();
        app.openLink("/login");
        app.back();
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
        appRule.standIns().signIn().failNext();
        app.deliverSignInRedirect();
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.error_service_indisponible)));
    }

    private void openLoginPage() {
        launchToSignInPage();
        app.openLink("/login");
        assertEquals(Collections.singletonList("/login"), app.pagePaths());
    }

    /**
     * Waits until the login page is left or an error dialog shows, so both success and failure end
     * the wait.
     */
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
        // Remember-me starts checked. Unchecking it before signing in leaves the store's
        // auto-connect off while the password is still kept.
        assertTrue(((CheckBox) app.find("remember_me_checkbox")).isChecked());
        app.tap("remember_me_checkbox");
        logIn("demo@example.org", "Demo-1234");

        assertEquals(Collections.singletonList("/wheel"), app.pagePaths());
        assertTrue(store().isLogged());
        assertFalse(store().isAutoConnect());
        assertEquals("Demo-1234", store().getPassword());
        // Signing in through the login page sends login as the first command, with no code check
        // first.
        assertEquals("login", appRule.standIns().gateway().commands.get(0));
    }

    @Test
    public void aWrongPasswordShowsTheServerErrorAndClearsThePassword() {
        openLoginPage();
        logIn("demo@example.org", "nope");

        assertEquals(Collections.singletonList("/login"), app.pagePaths());
        assertTrue(app.dialogTexts().contains("WRONG_PASSWORD"));
        assertEquals("", ((EditText) app.find("password_value")).getText().toString());
        assertEquals("login:WRONG_PASSWORD", appRule.standIns().gateway().commands.get(0));
        assertFalse(store().isLogged());
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeAnyRequest() {
        openLoginPage();
        // Only the login is typed, so the password stays empty and the page refuses before any
        // gateway request.
        app.type("login_value", "demo@example.org");
        app.tap("valider_button");

        assertEquals(Collections.singletonList("/login"), app.pagePaths());
        assertTrue(app.dialogTexts().contains(app.activity().getString(R.string.error_login_error_empty_password)));
        assertTrue(appRule.standIns().gateway().commands.isEmpty());
    }

    @Test
    public void theLoginPageShowsThePasswordOnDemandAndLinksToResetAndHelp() {
        openLoginPage();
        EditText password = (EditText) app.find("password_value");
        // The password starts masked. Ticking the display box removes the transformation, so the
        // text shows plain.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        app.tap("display_password_checkbox");
        assertNull(password.getTransformationMethod());

        // The typed login is carried to the reset page's login field.
        app.type("login_value", "demo@example.org");
        app.tap("forgotten_password_link");
        assertEquals(Collections.singletonList("/mdp"), app.pagePaths());
        assertEquals("demo@example.org", ((EditText) app.find("login_value")).getText().toString());

        // Back returns to the login page, whose help icon opens the login help page.
        app.back();
        assertEquals(Collections.singletonList("/login"), app.pagePaths());
        app.tap("login_help_icon");
        assertEquals(Collections.singletonList("/help/home/login"), app.pagePaths());
    }
}
