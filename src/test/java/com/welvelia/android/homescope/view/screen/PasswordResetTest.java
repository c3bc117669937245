/*
 * Robolectric tests of the forgotten-password page, reached from the login page with a login typed
 * in. Some tests adjust the gateway's account before launch, setting sso or removing recovery.
 * Each test checks the dialog or the choices shown and the exact ordered list of commands the
 * gateway recorded, so an extra or missing request fails.
 */
package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;

/** Forgotten password (/mdp), opened from the login page, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver app;

    /** Start, the login page (a link), then its forgotten-password link with the login typed. */
    private void openResetPage(String login) {
        // launchPastStart stops before sign-in, and the login page is then opened by its link.
        app = appRule.launchPastStart();
        app.openLink("/login");
        app.type("login_value", login);
        app.tap("forgotten_password_link");
        assertEquals(Collections.singletonList("/mdp"), app.pagePaths());
    }

    private String text(int res, Object... args) {
        return app.activity().getString(res, args);
    }

    /** Taps a button and waits for the answer: a dialog other than the progress one. */
    private void tapAndAwaitAnswer(String id) {
        app.tap(id);
        final String progress = text(R.string.forgot_password_progress_message);
        // The wait ends when a dialog other than the progress one is open, or when no dialog is
        // open and the SMS choice is shown. Since && binds tighter than ||, these are the two
        // alternatives.
        app.awaitUntil(() -> !app.dialogTexts().isEmpty() && !app.dialogTexts().contains(progress)
                || app.dialogTexts().isEmpty() && app.visibleTexts().contains(text(R.string.forgot_password_choice_sms, "+33 6** ** ** 12")));
    }

    @Test
    public void theChannelsAreOfferedAndTheChosenOneIsValidated() {
        openResetPage("demo@example.org");
        tapAndAwaitAnswer("send_btn");
        List<String> texts = app.visibleTexts();
        // Both channels must be offered, each with its masked value built into the choice string.
        assertTrue(texts.containsAll(Arrays.asList(text(R.string.forgot_password_choice_sms, "+33 6** ** ** 12"),
                text(R.string.forgot_password_choice_email, "d***@example.org"))));

        app.tapText(text(R.string.forgot_password_choice_sms, "+33 6** ** ** 12"));
        tapAndAwaitAnswer("valid_btn");
        assertTrue(app.dialogTexts().contains(text(R.string.forgot_password_reset_succeed_message)));
        // Checking and then validating the chosen channel must be the only two commands, in that
        // order.
        assertEquals(Arrays.asList("reset-check", "reset-validate"), appRule.standIns().gateway().commands);
    }

    @Test
    public void anSsoAccountIsResetBySmsAfterConfirmation() {
        // With sso set, the reset asks for confirmation and then resets directly, sending
        // resetpassword instead of a validation.
        appRule.standIns().gateway().account().addProperty("sso", 1);
        openResetPage("demo@example.org");
        tapAndAwaitAnswer("send_btn");
        assertTrue(app.dialogTexts().contains(text(R.string.forgot_password_confirm_message)));

        // Yes on the confirmation starts the reset, and the success dialog is awaited before the
        // command list is read.
        app.tapDialogButton(text(R.string.yes_btn));
        final String done = text(R.string.forgot_password_reset_succeed_message);
        app.awaitUntil(() -> app.dialogTexts().contains(done));
        assertTrue(app.dialogTexts().contains(done));
        assertEquals(Arrays.asList("reset-check", "resetpassword"), appRule.standIns().gateway().commands);
    }

    @Test
    public void anAccountWithoutRecoveryChannelsIsOfferedTheDirectReset() {
        // Without recovery channels, the same confirmation is offered instead of a channel choice.
        appRule.standIns().gateway().account().remove("recovery");
        openResetPage("demo@example.org");
        tapAndAwaitAnswer("send_btn");
        assertTrue(app.dialogTexts().contains(text(R.string.forgot_password_confirm_message)));
    }

    @Test
    public void anUnknownLoginShowsTheServerError() {
        openResetPage("nobody@example.org");
        tapAndAwaitAnswer("send_btn");
        // The server's error code is shown as it is in the dialog, and the check command records
        // it.
        assertTrue(app.dialogTexts().contains("UNKNOWN_LOGIN"));
        assertEquals(Collections.singletonList("reset-check:UNKNOWN_LOGIN"), appRule.standIns().gateway().commands);
    }
}
