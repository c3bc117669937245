/*
 * A page controller that shows a ReportScreen and sends a device error report when the screen's
 * send action fires. createView reuses the cached screen, registers this page as its SendListener
 * and sets the toolbar title. Detaching releases the view. onPageAction clears the cached screen
 * so the next build makes a new one.
 */
package com.welvelia.android.theme.common.view.controller;

import pt.meo.android.smarthome.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.screen.ReportScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.helper.DeviceReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportPage<T extends BaseApplication> extends ThemeScreen implements ReportScreen.SendListener {
    private static final Logger LOG = LoggerFactory.getLogger(SupportPage.class);

    public SupportPage(ActivityController context, Bundle params) {
        super(context, params);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String path, Bundle params) {
        // The same OUTER layout is returned for every path and bundle.
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public void onSend() {
        // Reached through the send listener registered in createView.
        DeviceReporter.sendErrorReport(activity, null);
    }

    @Override
    public void onDetached(ViewProvider view) {
        // Only a ReportScreen is accepted; any other ViewProvider fails this cast with
        // ClassCastException.
        attachPage((ReportScreen) view);
    }

    public void attachPage(ReportScreen view) {
        // Runs the parent's detach logic first, then releases the view's resources.
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing the cached screen makes the next createView build a new ReportScreen and
        // register the listener again.
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String mode, Bundle params) {
        return createView(inflater, container, mode, params);
    }

    public ReportScreen createView(LayoutInflater inflater, ViewGroup container, String mode, Bundle params) {
        // Création ou récupération du pont vers la couche des vues
        super.buildScreen(inflater, container, mode, params);
        BaseToolbarManager toolbarManager = this.obtainDelegate(mode, params);
        if (screen == null) {
            // The listener is registered only when a screen is created, so a reused screen keeps
            // its earlier registration.
            screen = new ReportScreen(activity, inflater, container, toolbarManager);
            ((ReportScreen) screen).setSendListener((ReportScreen.SendListener) this);
        }
        // The title is set on every build, including when the screen is reused.
        toolbarManager.setTitleText(app.getText(R.string.theme_help_home_about));

        return (ReportScreen)screen;
    }

    @Override
    public String[] getPermissions() {
        // Declares the single path this page answers to.
        return new String[] {"/theme/support"};
    }
}
