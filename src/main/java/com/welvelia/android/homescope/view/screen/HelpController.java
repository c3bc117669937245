/*
 * Serves the fixed set of home help pages, each with an icon caption and a body text chosen by the
 * page path. buildScreen delegates to createView, which runs the parent build, obtains a toolbar
 * delegate, creates the DetailedHelpScreen once and reuses it while the screen field holds it,
 * sets a shared title, then fills the content for the requested path and logs a "help" page view.
 * onPageAction nulls screen so the next build makes a fresh view. onDetached hands the view to
 * bindHelpView, which runs the parent detach before releasing the view.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost.PageLayout;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.view.screen2.DetailedHelpScreen;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.helper.ThemeUtils;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class HelpController extends ThemeScreen {

    private static final Logger LOG = LoggerFactory.getLogger(HelpController.class);

    public HelpController(ActivityController activity, Bundle arguments) {
        super(activity, arguments);
    }

    @Override
    public PageLayout getLayoutFor(String to, Bundle args) {
        // Every help path gets the outer page layout; neither argument affects the choice.
        return PageLayout.OUTER;
    }

    @Override
    public void onDetached(ViewProvider provider) {
        DetailedHelpScreen view = (DetailedHelpScreen) provider;
        bindHelpView(view);
    }

    /**
     * Reached from onDetached after the cast; the parent's detach handling runs before the view's
     * own release.
     */
    public void bindHelpView(DetailedHelpScreen view) {
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onPageAction(String assignedUrl) {
        super.onPageAction(assignedUrl);
        // Dropping the reference makes the next createView build a new DetailedHelpScreen instead
        // of refilling the old one.
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        return createView(inflater, container, assignedUrl, arguments);
    }

    public DetailedHelpScreen createView(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        super.buildScreen(inflater, container, assignedUrl, arguments);

        // The toolbar is fetched on every build, but only a build that finds screen null passes it
        // into a new view; a reused view keeps its toolbar while the title is set on this fetched
        // one.
        BaseToolbarManager toolbar = obtainDelegate(assignedUrl, arguments);

        if (screen == null) {
            screen = new DetailedHelpScreen(activity, inflater, container, toolbar);
        }

        toolbar.setTitleText(app.getText(R.string.theme_help_home_help));

        // The path picks both the icon text and the content; a path not listed here leaves a
        // reused view showing what it showed before, and a new view gets only the title.
        switch (assignedUrl) {
            case "/help/home/system":
                AppReporter.logPageView(app, "help", null);
                ((DetailedHelpScreen) screen).setIconText(R.string.help_system_link);
                ((DetailedHelpScreen) screen).setContent(R.string.help_system_description_1);
                break;

            case "/help/home/alerts":
                AppReporter.logPageView(app, "help", null);
                ((DetailedHelpScreen) screen).setIconText(R.string.help_alerts_link);
                ((DetailedHelpScreen) screen).setContent(R.string.help_alerts_description_1);
                break;

            case "/help/home/video":
                AppReporter.logPageView(app, "help", null);
                ((DetailedHelpScreen) screen).setIconText(R.string.help_video_link);
                // On Google TV the video help leaves out the third button's text and microphone
                // drawable, so that variant passes three text and icon pairs after the description
                // instead of four.
                if (ThemeUtils.isGoogleTv(app)) {
                    ((DetailedHelpScreen) screen).setContent(R.string.help_video_description_1, R.string.help_video_description_button_1, R.drawable.btn_camera_video,
                            R.string.help_video_description_button_2, R.drawable.btn_bulle,
                            R.string.help_video_description_button_4,
                            R.drawable.btn_photo);
                }
                else {
                    ((DetailedHelpScreen) screen).setContent(R.string.help_video_description_1, R.string.help_video_description_button_1, R.drawable.btn_camera_video,
                            R.string.help_video_description_button_2, R.drawable.btn_bulle,
                            R.string.help_video_description_button_3, R.drawable.btn_micro,
                            R.string.help_video_description_button_4,
                            R.drawable.btn_photo);
                }

                break;

            case "/help/home/automation":
                AppReporter.logPageView(app, "help", null);
                ((DetailedHelpScreen) screen).setIconText(R.string.help_automation_link);
                ((DetailedHelpScreen) screen).setContent(R.string.help_automation_description_1);
                break;

            case "/help/home/comfort":
                AppReporter.logPageView(app, "help", null);
                ((DetailedHelpScreen) screen).setIconText(R.string.help_comfort_link);
                ((DetailedHelpScreen) screen).setContent(R.string.help_comfort_description_1);
                break;

            case "/help/home/other_functions":
                AppReporter.logPageView(app, "help", null);
                ((DetailedHelpScreen) screen).setIconText(R.string.help_other_functions_link);
                ((DetailedHelpScreen) screen).setContent(R.string.help_other_functions_description_1);
                break;

        }


        return (DetailedHelpScreen) screen;
    }

    @Override
    public String[] getPermissions() {
        // Same six paths the switch in createView handles; a new array is built on each call.
        ArrayList<String> list = new ArrayList<String>();
        list.add("/help/home/system");
        list.add("/help/home/alerts");
        list.add("/help/home/video");
        list.add("/help/home/automation");
        list.add("/help/home/comfort");
        list.add("/help/home/other_functions");
        return (String[]) list.toArray(new String[0]);
    }
}
