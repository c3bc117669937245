/*
 * Hosts the ResetScreen that reinitializes the application. createView builds the screen once,
 * with this fragment as its ResetListener, reuses it afterwards and sets the toolbar title.
 * onReset changes the app's ready state and then resets the monitor. onPageAction drops the screen
 * so that the next build makes a new one, and onDetached detaches the screen and then releases it.
 */
package com.welvelia.android.theme.settings;

import pt.meo.android.smarthome.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.common.view.screen.ResetScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Écran de réinitialisation de l'application.
 */
public class ReinitializationFragment<T extends BaseApplication> extends ThemeScreen implements  ResetScreen.ResetListener {

    private final static Logger log = LoggerFactory.getLogger(ReinitializationFragment.class);

    public ReinitializationFragment(ActivityController activity, Bundle args){
        super(activity,args);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String actionId, Bundle args) {
        return PageHost.PageLayout.OUTER ;
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        // The delegate must be a ResetScreen; showView detaches it through the parent before
        // releasing it.
        showView((ResetScreen)delegate);
    }

    public void showView(ResetScreen delegate){
        super.onDetached(delegate);

        delegate.release();
    }

    @Override
    public void onPageAction(String actionId) {
        super.onPageAction(actionId);
        screen = null ;
    }

    @Override
    public void onReset(boolean reset) {
        // The flag is inverted: onReset(true) calls onAppReady(false), and onReset(false) calls
        // onAppReady(true).
        app.onAppReady(!reset);
        // Reports the reset to the monitor after readiness has changed.
        getMonitor().reset() ;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {
        return createView(inflater,parent,actionId,args);
    }

    public ResetScreen createView(LayoutInflater inflater, ViewGroup parent, String actionId, Bundle args) {
        super.buildScreen(inflater,parent,actionId,args);

        final ResetScreen scrn ;
        final BaseToolbarManager tm = obtainDelegate(actionId,args);
        // Only a newly built screen receives the listener and the toolbar manager; a reused screen
        // keeps the ones it was built with.
        if(null == screen){
            scrn = new ResetScreen(activity,inflater,parent,tm);
            scrn.setListener((ResetScreen.ResetListener) this);
            screen = scrn ;
        } else {
            scrn = (ResetScreen) screen ;
        }

        tm.setTitleText(app.getText(R.string.theme_help_home_about));

        return scrn ;
    }

    @Override
    public String[] getPermissions() {
        // Matches the "/theme/reinit" path that AboutHomeFragment adds to the About list.
        return new String[]{
                "/theme/reinit"
        };
    }
}
