/*
 * Base controller for theme screens that chooses and caches a toolbar delegate for each page.
 * obtainDelegate returns a delegate pinned through setDelegate, or else calls handleError.
 * handleError compares getLayoutFor's answer with lastType to decide whether to keep the cached
 * delegate or build a new one for the host activity. onPageAction drops an unpinned delegate and
 * registers this controller as listener on the current BaseScreen. Subclasses then clear their
 * screen and rebuild it through buildScreen, which calls obtainDelegate.
 */
package com.welvelia.android.theme.common.view.controller;

import android.os.Bundle;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.c.screen.AbstractScreenController;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.helper.ThemeActivityHelper;
import com.welvelia.android.theme.ui.AppBarToolbarManager;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.ui.BasicToolbarManager;
import com.welvelia.android.theme.ui.ToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen controller for THEME module
 */

public abstract class ThemeScreen<App extends BaseApplication, Screen extends ViewProvider> extends AbstractScreenController<App, Screen> implements BaseScreen.DetachListener<Screen> {

    private final static Logger log = LoggerFactory.getLogger(ThemeScreen.class);

    /**
     * Cached toolbar delegate; null until handleError or setDelegate sets it, and set back to null
     * by onPageAction when it is not pinned.
     */
    private BaseToolbarManager delegate = null;
    /**
     * Nothing in this class sets it back to false, so a delegate given to setDelegate outlives
     * every later onPageAction and obtainDelegate call.
     */
    private boolean delegateAttached = false;
    /**
     * Layout seen by the previous handleError call; the next call compares the new layout with it
     * to decide whether to rebuild.
     */
    protected PageHost.PageLayout lastType = null;

    public ThemeScreen(ActivityController activityController, Bundle args) {
        super(activityController, args);
    }

    /**
     * Empty here; the web view and wizard controllers override it to release their screens.
     */
    @Override
    public void onDetached(Screen viewProvider) {

    }

    /**
     * Pins the delegate: obtainDelegate returns it without checking the layout, and onPageAction
     * no longer detaches it.
     */
    public void setDelegate(BaseToolbarManager delegate) {
        this.delegate = delegate;
        delegateAttached = true;
    }

    @Override
    public void onPageAction(String action) {
        // An unpinned delegate is detached and dropped, so the next obtainDelegate builds a fresh
        // one for the new page.
        if (delegate != null && !delegateAttached) {
            delegate.onDetach();
            delegate = null;
        }
        if (this.screen instanceof BaseScreen) {
            try {
                ((BaseScreen) this.screen).setListener(this);
                ((BaseScreen) this.screen).setNotifyOnDetach(true);
            } catch (ClassCastException cce) {
            }
        }
    }

    // Builds the toolbar delegate matching the page layout, reusing the current one when the layout allows it.
    protected BaseToolbarManager handleError(String url, Bundle data) {
        // Get layout type for url
        PageHost.PageLayout type = getLayoutFor(url, data);

        // && binds tighter than ||, so a rebuild happens when there is no delegate, or when the
        // layout changed and one side of the change is INNER. OUTER to INNER rebuilds; OUTER to
        // OUTER, or null to OUTER with a delegate present, keeps the current one.
        if (delegate == null || type != lastType && (lastType == PageHost.PageLayout.INNER || type == PageHost.PageLayout.INNER)) {

            // Check activity type here
            if (activity instanceof ThemeHost) {
                ThemeActivityHelper helper = ((ThemeHost) activity).getHelper();
                // The bundle flag selects AppBarToolbarManager whatever the layout; only the
                // action bar call differs, hide() for INNER and show() otherwise.
                if (data != null && data.getBoolean("b_t.m_a.b.e", false)) {
                    // With old School ActionBar case
                    delegate = new AppBarToolbarManager(activity, helper);
                    android.support.v7.app.ActionBar ab = helper.getActionBarHost().getSupportActionBar();
                    // getSupportActionBar can return null, and then the show or hide is skipped.
                    if (ab != null) {
                        if (type == PageHost.PageLayout.INNER) {
                            ab.hide();
                        } else {
                            ab.show();
                        }
                    }
                } else if (type == PageHost.PageLayout.INNER) {
                    delegate = new BasicToolbarManager(activity, helper);
                    android.support.v7.app.ActionBar ab = helper.getActionBarHost().getSupportActionBar();
                    if (ab != null) {
                        ab.show();
                    }
                } else {
                    // Non-INNER layouts on a theme host without the bundle flag get a
                    // ToolbarManager, and the action bar is not touched.
                    delegate = new ToolbarManager(activity, helper);
                }
            } else {
                // Default case.
                delegate = new BasicToolbarManager(activity);
            }
        } // Nothing to change here
        // Recorded even when the delegate was kept, so the next comparison uses this page's
        // layout.
        lastType = type;
        return delegate;
    }

    /**
     * When the delegate is not pinned, the result of handleError is stored back into the field.
     */
    public final BaseToolbarManager obtainDelegate(String url, Bundle data) {
        if (delegateAttached) {
            // No doubt, do not change it.
            return delegate;
        } else {
            delegate = handleError(url, data);
            return delegate;
        }
    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
