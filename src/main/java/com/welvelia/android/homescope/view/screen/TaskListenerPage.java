package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;

/**
 * This controller shows no page (buildNoView returns null). It exists to receive change
 * notifications.
 */
public class TaskListenerPage extends ThemeScreen implements ExtendedObserver {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TaskListenerPage.class);

    public TaskListenerPage(ActivityController host, Bundle args)
    {
        super(host, args);
        // The controller stays registered from construction until onPageDestroyed removes it.
        Notifier.getInstance().registerObserver(this);
    }


    /** ExtendedObserver */

    @Override
    public void onChangedPair(int changeType, int keyType, String... keyUids) {
        // Only keyType 1 is acted on, whatever the changeType. The sign-in page is launched
        // only while the activity is not finishing.
        switch (keyType) {
            case 1:
                if (activity != null && !activity.isFinishing()) {
                    ((HomescopeApplication)app).getWebLauncher().launch();
                }
                break;
        }
    }

    @Override
    public void onChanged(int changeType, String... keyUids) {
    }


    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args)
    {
        return buildNoView(inflater, parent, path, args);
    }

    public ViewProvider buildNoView(LayoutInflater inflater, ViewGroup parent, String path, Bundle savedState)
    {
        super.buildScreen(inflater, parent, path, savedState);
        return null;
    }


    @Override
    public void onPageDestroyed() {
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }


    @Override
    public String[] getPermissions()
    {
        // fake path: this controller shows no page
        return new String[] {
            "fake/listener/task",
        };
    }

}
