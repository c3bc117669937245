/*
 * Runs the tablet system page, which selects the SYSTEM section and shows a system view. Each
 * build embeds a fresh sensors view inside it and shows the gateway status from the current alarm
 * settings. The system view is created once and reused until onPageAction clears it; detaching
 * releases it.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.view.screen2.SystemScreen;
import com.welvelia.android.homescope.view.screen2.TabletSystemView;

public class SystemPage extends BaseScreen
{

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SystemPage.class);

    /**
     * Kept so that every build can pass the bundle from construction to the embedded SensorsPage.
     */
    private final Bundle args;

    public SystemPage(ActivityController host, Bundle args) {
        super(host, args);
        // The constructor bundle is kept because buildSystemView hands it to SensorsPage instead
        // of the per-build bundle.
        this.args = args;
    }


    @Override
    public void onDetached(ViewProvider delegate) {
        bindView((TabletSystemView)delegate);
    }


    public void bindView(TabletSystemView vw)
    {
        // The base class detaches the view first, and then the view releases what it holds.
        super.onDetached(vw);
        vw.release();
    }


    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Setting screen to null makes the next buildSystemView create a new TabletSystemView.
        screen = null;
    }


    @Override
    public boolean isTablet() {
        return true;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args)
    {
        return buildSystemView(inflater, parent, path, args);
    }

    public TabletSystemView buildSystemView(LayoutInflater inflater, ViewGroup parent, String path, Bundle savedState)
    {
        super.buildScreen(inflater, parent, path, savedState);

        setFullscreen(false);

        ((Domwatch)activity).getViewModel().selectSection(HomeDomain.SYSTEM);

        // The container view is reused across builds, but the sensors content inside it is
        // replaced each time.
        if (screen == null) {
            screen = new TabletSystemView(activity, inflater, parent);
        }

        // Each build creates a new SensorsPage, built with a null saved state and placed in the
        // devices container, with its own title hidden because the system view has its own.
        SystemScreen sensor = new SensorsPage(host, args).createSystemView(inflater, ((TabletSystemView)screen).getDevicesContainer(), path, null);
        sensor.hideScreenTitle();
        ((TabletSystemView)screen).setDevicesView(sensor.getView());

        // The gateway status is read once per build, so later changes to the settings appear only
        // on the next build.
        AlertConfig cfg = ((HomescopeApplication)app).getAlarmSettingsManager().getSettingsCopy();
        ((TabletSystemView)screen).setGatewayStatus(cfg);

        return (TabletSystemView)screen;
    }

    @Override
    public int getTimeoutSeconds(String path) {
        return 4;
    }

    @Override
    public String[] getPermissions() {
        return new String[] {
            "/tablet/system",
            "/domain/system/sensors",
            "/domain/system/gateway",
        };
    }

}
