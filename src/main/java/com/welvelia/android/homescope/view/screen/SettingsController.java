/*
 * Builds the settings menu as a list of entries, each a title, description and route, and rebuilds
 * it when the login state changes. The constructor registers with Notifier and onPageDestroyed
 * unregisters; onChanged for observer id 1 compares the stored logged flag with lastEnabled and,
 * on a change, clears and refills the list. createView makes a new HomeHelpScreen when there is
 * none, when it is of another type, or when the login state differs from lastEnabled.
 * onDeviceSelected then adds entries only if the user is logged in.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.notify.ChangeObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.theme.common.view.screen.HelpHomeScreen;
import com.welvelia.android.theme.settings.SharingPrefsFragment;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SettingsController extends SharingPrefsFragment implements ChangeObserver {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsController.class);

    /**
     * Login state the current list was built for; entries are added only while it is true.
     */
    private boolean lastEnabled = false;

    public SettingsController(ActivityController activity, Bundle arguments) {
        super(activity, arguments, false);
        Notifier.getInstance().registerObserver(this);
    }

    @Override
    public void onChangedPair(int cplxObserverId, int fromObserverId, String... args) {

    }

    @Override
    public void onChanged(int observerId, String... args) {
        switch (observerId) {
            case 1:
                if (screen != null) {
                    // The new state is read from SettingsStore, not from the notification
                    // arguments.
                    boolean enabled = ((HomescopeApplication) app).getSettingsStore().isLogged();
                    if (screen != null) {
                        // Items are rebuilt only when the login state flipped. clearItems
                        // runs first so the new items do not pile onto the old ones.
                        if (lastEnabled != enabled) {
                            ((HelpHomeScreen) screen).clearItems();
                            lastEnabled = enabled;
                            // Refills through onDeviceSelected, so the same conditions decide
                            // which entries appear as on first build.
                            onDeviceSelected((HelpHomeScreen) screen);
                        }
                    }
                }
                break;


        }
    }

    @Override
    protected void onItemClicked(View view) {
        view.getTag();

        super.onItemClicked(view);
    }

    @Override
    public void onDetached(ViewProvider provider) {
        HelpHomeScreen view = (HelpHomeScreen) provider;
        showView(view);
    }

    @Override
    protected void onDeviceSelected(HelpHomeScreen homeHelpScreen) {
        // Other HelpHomeScreen types get no entries.
        if (homeHelpScreen instanceof com.welvelia.android.homescope.view.screen2.HomeHelpScreen) {
            com.welvelia.android.homescope.view.screen2.HomeHelpScreen screen = (com.welvelia.android.homescope.view.screen2.HomeHelpScreen) homeHelpScreen;

            if (lastEnabled) {

                // Fetched only when logged in; the home data and the alarm settings copy decide
                // the optional entries below.
                StateFlags settings = ((HomescopeApplication) app).getApiService().getHomeData();
                AlertConfig params = ((HomescopeApplication) app).getAlarmSettingsManager().getSettingsCopy();


                screen.addItemById(R.string.settings_application_header, R.string.settings_application_header_desc, "/settings/application");
                screen.addItemById(R.string.settings_alerts_header, R.string.settings_alerts_header_desc, "/settings/alert");


                // Example: with video enabled but no Homescope account, the video entry still
                // appears between alerts and security.
                if (settings.isHomescopeAccount() || settings.isVideoEnabled()) {
                    screen.addItemById(R.string.settings_video_header, R.string.settings_video_header_desc, "/settings/video");
                }

                screen.addItemById(R.string.settings_security_header, R.string.settings_security_header_desc, "/settings/security");


                // Ambiance needs both automation and a Hue hub; if either is missing, security
                // stays the last entry.
                if (settings.isAutomationEnabled() && params.hasHueHub()) {
                    screen.addItemById(R.string.settings_ambiance_header, R.string.settings_ambiance_header_desc, "/settings/ambiance");
                }
            }
        }
    }

    @Override
    public void onPageAction(String assignedUrl) {
        super.onPageAction(assignedUrl);
        // After this the next createView sees lastEnabled as false, so a logged-in user gets a
        // newly built list.
        lastEnabled = false;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        return createView(inflater, container, assignedUrl, arguments);
    }

    @Override
    public void showView(HelpHomeScreen screen) {
        // Reached from onDetached; the parent's showView runs before the screen is released.
        super.showView(screen);
        screen.release();
    }

    @Override
    public HelpHomeScreen createView(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        super.createView(inflater, container, assignedUrl, arguments);

        boolean enabled = ((HomescopeApplication) app).getSettingsStore().isLogged();
        // Example: a screen built while logged out, with lastEnabled false, is replaced once
        // isLogged turns true, and the new one gets the full list.
        if (screen == null || !(screen instanceof com.welvelia.android.homescope.view.screen2.HomeHelpScreen) || lastEnabled != enabled) {
            BaseToolbarManager toolbar = obtainDelegate(assignedUrl, arguments);
            screen = new com.welvelia.android.homescope.view.screen2.HomeHelpScreen(activity, inflater, container, toolbar);

            toolbar.setTitleRes(R.string.settings_settings_block);
            lastEnabled = enabled;


            onDeviceSelected((HelpHomeScreen) screen);
        }

        ((HelpHomeScreen) screen).setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(v);
            }
        });
        return (HelpHomeScreen) screen;
    }

    @Override
    public void onPageDestroyed() {
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/theme/prefs", "/theme/parameters", "/theme/facebook", "/theme/twitter"};
    }
}
