/*
 * Hosts the NPS rating screen: it builds an NpsView once, acts as its listener, and routes cancel
 * and send back to the navigator. Sending reports the score and comment through AppReporter, shows
 * a thank-you toast, and then navigates back, or finishes the activity when there is nothing to
 * return to. The submitted flag links onSend to onPageAction: the first page action after a build
 * drops the cached screen and reports a dismissal only if no score was sent.
 */
package com.welvelia.android.theme.nps;

import pt.meo.android.smarthome.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.ThemeToast;

public class NpsFragment<T extends BaseApplication> extends ThemeScreen implements PageHost, NpsView.NpsListener {
    //----------------------------------------------------------------------------------------------
    // Debug
    //----------------------------------------------------------------------------------------------
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(NpsFragment.class);

    //----------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------
    private boolean submitted = false;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------
    public NpsFragment(ActivityController activityController, Bundle args) {
        // Only delegates to ThemeScreen; all state beyond the submitted flag lives in the
        // superclass and the NpsView.
        super(activityController, args);
    }

    //----------------------------------------------------------------------------------------------
    // PageHost IMPLEMENTATION
    //----------------------------------------------------------------------------------------------
    @Override
    public PageLayout getLayoutFor(String target, Bundle args) {
        // Every target uses the OUTER layout, whatever the arguments.
        return PageLayout.OUTER;
    }

    //----------------------------------------------------------------------------------------------
    // NpsListener IMPLEMENTATION
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCancel() {
        // Navigation
        if (!getNavigator().resumeLastDefault()) {
            // A false result means there is nothing to go back to, so the whole activity
            // is closed.
            activity.finish();
        }
    }

    /**
     * Called by NpsView's send button with the selected note and the comment text.
     */
    @Override
    public void onSend(int selectedIndex, String message) {
        // The index is 0 to 10 once a note has been tapped; the view passes -1 if send is pressed
        // before any selection.
        AppReporter.reportNpsScore(app, selectedIndex, message);
        // Read by onPageAction, so that leaving after a send is not reported as a dismissal.
        submitted = true;
        // Toast
        ThemeToast.buildToast(app, R.string.theme_nps_thanks_toast_message, Toast.LENGTH_LONG).show();

        // Navigation
        if (!getNavigator().resumeLastDefault()) {
            // Same fallback as onCancel: with no previous default to resume, the activity is
            // closed.
            activity.finish();
        }
    }

    @Override
    public void onDetached(ViewProvider viewProvider) {
        // The cast assumes every provider detached from this host is an NpsView; any other type
        // throws ClassCastException.
        bindView((NpsView) viewProvider);
    }

    public void bindView(NpsView view) {
        // Runs the superclass detach first, then release() removes the view's click and editor
        // listeners.
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onPageAction(String event) {
        super.onPageAction(event);
        // The null check makes the dismissal report happen at most once per built screen, and
        // clearing screen forces inflateView to create a new NpsView next time.
        if (screen != null) {
            screen = null;
            if (!submitted) {
                AppReporter.reportNpsEvent(app, SeaTypes.NpsEvent.DISMISS_NPS_SCREEN);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Screen provider
    //----------------------------------------------------------------------------------------------
    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String target, Bundle args) {
        return inflateView(inflater, container, target, args);
    }

    public NpsView inflateView(LayoutInflater inflater, ViewGroup container, String target, Bundle args) {

        // The superclass build runs first, and the toolbar delegate is obtained only after it.
        super.buildScreen(inflater, container, target, args);
        final BaseToolbarManager toolbarManager = obtainDelegate(target, args);

        // Views
        if (screen == null) {
            // An existing screen is reused, and the listener is attached only when the view is
            // created.
            screen = new NpsView(activity, inflater, container, toolbarManager);
            ((NpsView) screen).setListener((NpsView.NpsListener) this);
        }
        // Toolbar title
        toolbarManager.setTitleRes(R.string.theme_nps_title);

        // View
        return (NpsView) screen;

    }

    @Override
    public String[] getPermissions() {
        // The single permission path this screen requires.
        return new String[]{"/theme/nps"};
    }
}
