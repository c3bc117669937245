package com.welvelia.android.homescope.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.meo.android.smarthome.R;
import stubs.StandIns;

/** Forgotten password (/mdp), opened from the login page, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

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

    /** Start, the login page (a link), then its forgotten-password link with the login typed. */
    private void openResetPage(String login) {
        app = AppDriver.launch();
        app.pastStart();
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
        app.awaitUntil(() -> !app.dialogTexts().isEmpty() && !app.dialogTexts().contains(progress)
                || app.dialogTexts().isEmpty() && app.visibleTexts().contains(text(R.string.forgot_password_choice_sms, "+33 6** ** ** 12")));
    }

    @Test
    public void theChannelsAreOfferedAndTheChosenOneIsValidated() {
        openResetPage("demo@example.org");
        tapAndAwaitAnswer("send_btn");
        List<String> texts = app.visibleTexts();
        assertTrue(texts.containsAll(Arrays.asList(text(R.string.forgot_password_choice_sms, "+33 6** ** ** 12"),
                text(R.string.forgot_password_choice_email, "d***@example.org"))));

        app.tapText(text(R.string.forgot_password_choice_sms, "+33 6** ** ** 12"));
        tapAndAwaitAnswer("valid_btn");
        assertTrue(app.dialogTexts().contains(text(R.string.forgot_password_reset_succeed_message)));
        assertEquals(Arrays.asList("reset-check", "reset-validate"), standIns.gateway().commands);
    }

    @Test
    public void anSsoAccountIsResetBySmsAfterConfirmation() {
        standIns.gateway().account().addProperty("sso", 1);
        openResetPage("demo@example.org");
        tapAndAwaitAnswer("send_btn");
        assertTrue(app.dialogTexts().contains(text(R.string.forgot_password_confirm_message)));

        app.tapDialogButton(text(R.string.yes_btn));
        final String done = text(R.string.forgot_password_reset_succeed_message);
        app.awaitUntil(() -> app.dialogTexts().contains(done));
        assertTrue(app.dialogTexts().contains(done));
        assertEquals(Arrays.asList("reset-check", "resetpassword"), standIns.gateway().commands);
    }

    @Test
    public void anUnknownLoginShowsTheServerError() {
        openResetPage("nobody@example.org");
        tapAndAwaitAnswer("send_btn");
        assertTrue(app.dialogTexts().contains("UNKNOWN_LOGIN"));
        assertEquals(Collections.singletonList("reset-check:UNKNOWN_LOGIN"), standIns.gateway().commands);
    }
}
