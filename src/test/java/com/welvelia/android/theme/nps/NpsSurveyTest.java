package com.welvelia.android.theme.nps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import pt.meo.android.smarthome.R;

/** The NPS survey (popup, then page) and the store-rating prompt that the start flow's NPS answer opens. */
@RunWith(RobolectricTestRunner.class)
public class NpsSurveyTest {

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * The toast uses a custom view, so its message comes from theme_toast_message rather than from
     * the toast's own text.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.theme_toast_message)).getText().toString();
    }

    /**
     * Plays two starts: the init-app answer of the first names the launches that get a survey (its NPS and store
     * polls), the second is launch 2; the survey's answer comes 10 s after that start.
     */
    private AppDriver secondStartWithPolls(int nps, int redirectToStore, int dialogView) {
        // The polls must be set before the first start, whose init-app answer carries them; the
        // first driver is closed before launch 2 begins.
        appRule.standIns().appManager().npsPoll = nps;
        appRule.standIns().appManager().redirectToStorePoll = redirectToStore;
        appRule.launchPastStart().close();
        AppDriver app = appRule.launchPastStart();
        // Idles for up to 20000 ms until a showing dialog contains the requested view. This leaves
        // room for the 10 s delay before the survey appears.
        app.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(dialogView) != null, 20000);
        return app;
    }

    @Test
    public void theSurveyPopupOfTheNamedLaunchLeadsToThePageWhoseNoteIsSentWithThanks() {
        // An NPS poll of 2 and a store poll of 0 make launch 2 show the survey popup and no store
        // prompt.
        AppDriver app = secondStartWithPolls(2, 0, R.id.theme_nps_popup_content_btn);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.theme_nps_popup_content_btn).performClick();
        app.idle();
        assertFalse(popup.isShowing());
        assertEquals(Collections.singletonList("/theme/nps"), app.pagePaths());
        // The survey page offers eleven note choices; the eight-indexed child is picked below.
        assertEquals(11, ((ViewGroup) app.find("theme_nps_note_layout")).getChildCount());

        ((ViewGroup) app.find("theme_nps_note_layout")).getChildAt(8).performClick();
        app.type("theme_nps_additional_information", "Nice");
        app.tap("theme_nps_send_btn");
        assertEquals(app.activity().getString(R.string.theme_nps_thanks_toast_message), toastText());
        // Sending the note shows the thanks toast and returns to /web_sdb.
        assertEquals(Collections.singletonList("/web_sdb"), app.pagePaths());
    }

    @Test
    public void theStorePromptOfTheNamedLaunchOpensTheStorePageOfTheApp() {
        // launch 2 is the second code (Y): a positive answer
        AppDriver app = secondStartWithPolls(5, 2, R.id.theme_popup_dialog_button_primary);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.activity().getString(R.string.theme_nps_promote_message),
                ((TextView) prompt.findViewById(R.id.theme_popup_dialog_message)).getText().toString());

        // the primary button carries the store action
        prompt.findViewById(R.id.theme_popup_dialog_button_primary).performClick();
        assertFalse(prompt.isShowing());
        Intent store = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent opens the app's own market details address.
        assertEquals("market://details?id=pt.meo.android.smarthome", store.getDataString());
    }
}
