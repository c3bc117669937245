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
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.theme.helper.NpsHelper;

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

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.theme_toast_message)).getText().toString();
    }

    @Test
    public void theSurveyPopupLeadsToThePageWhoseNoteIsSentWithThanks() {
        AppDriver app = AppDriver.launch();
        HomescopeApplication application = (HomescopeApplication) app.activity().getApplication();
        application.getLifecycleHandler().navigate("/theme/version");
        app.idle();

        // StartFlow.onNegative, on a negative NPS answer of the init-app service
        NpsHelper.showNpsWidget(app.activity(), application.getLifecycleHandler());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.theme_nps_popup_content_btn).performClick();
        app.idle();
        assertFalse(popup.isShowing());
        assertEquals(Collections.singletonList("/theme/nps"), app.pagePaths());
        assertEquals(11, ((ViewGroup) app.find("theme_nps_note_layout")).getChildCount());

        ((ViewGroup) app.find("theme_nps_note_layout")).getChildAt(8).performClick();
        app.type("theme_nps_additional_information", "Nice");
        app.tap("theme_nps_send_btn");
        assertEquals(app.activity().getString(R.string.theme_nps_thanks_toast_message), toastText());
        assertEquals(Collections.singletonList("/theme/version"), app.pagePaths());
    }

    @Test
    public void theStorePromptOpensTheStorePageOfTheApp() {
        AppDriver app = AppDriver.launch();
        // StartFlow.onPositive, on a positive NPS answer
        NpsHelper.showNpsDialog(app.activity());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.activity().getString(R.string.theme_nps_promote_message),
                ((TextView) prompt.findViewById(R.id.theme_popup_dialog_message)).getText().toString());

        // the primary button carries the store action
        prompt.findViewById(R.id.theme_popup_dialog_button_primary).performClick();
        assertFalse(prompt.isShowing());
        Intent store = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=pt.meo.android.smarthome", store.getDataString());
    }
}
