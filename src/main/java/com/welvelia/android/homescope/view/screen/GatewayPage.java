/*
 * Shows the gateway part of the system domain without any network request. Each build creates a
 * GatewayScreen only if none exists, then fills it from a copy of the current alert settings.
 * onPageAction drops the screen so the next build starts fresh, and detaching releases the view.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.view.screen2.GatewayScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class GatewayPage extends BaseScreen {
    private static final Logger log = LoggerFactory.getLogger(GatewayPage.class);

    public GatewayPage(ActivityController activity, Bundle params) {
        super(activity, params);
    }

    @Override
    public void onDetached(ViewProvider provider) {
        attachView((GatewayScreen) provider);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/domain/system/gateway"};
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing the screen makes createGatewayView construct a new GatewayScreen on the next
        // build.
        screen = null;
    }

    @Override
    public int getTimeoutSeconds(String action) {
        // This timeout is returned for every action, although this page sends no requests of its
        // own.
        return 4;
    }

    @Override
    public int getTitleRes(String action) {
        return R.string.domain_system_gateway_title_action_bar;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String action, Bundle params) {
        return createGatewayView(inflater, parent, action, params);
    }

    public GatewayScreen createGatewayView(LayoutInflater inflater, ViewGroup parent, String action, Bundle params) {
        super.buildScreen(inflater, parent, action, params);
        setFullscreen(false);
        if (screen == null) {
            screen = new GatewayScreen(this.activity, inflater, parent);
        }
        // Settings are read on every build, so a reused screen also shows the latest copy rather
        // than the one taken when it was created.
        AlertConfig settings = ((HomescopeApplication) this.app).getAlarmSettingsManager().getSettingsCopy();
        ((GatewayScreen) screen).setGateway(settings);
        return (GatewayScreen) this.screen;
    }

    public void attachView(GatewayScreen view) {
        super.onDetached(view);
        view.release();
    }
}
