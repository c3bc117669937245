/*
 * Shows a list of promoted applications on a themed screen and opens the one the user picks. Each
 * build creates or reuses one ApplicationScreen and one ApplicationAdapter, sets the toolbar
 * title, and starts a ThemeContentLoader whose onLoaded callback fills the adapter. A click
 * launches the installed app, or falls back to its store page. onPageAction clears screen, so
 * results that arrive after leaving the page are dropped.
 */
package com.welvelia.android.theme.settings;

import pt.meo.android.smarthome.R;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.common.view.application.ApplicationAdapter;
import com.welvelia.android.theme.common.view.data.PromotionData;
import com.welvelia.android.theme.common.view.screen.ApplicationScreen;
import com.welvelia.android.theme.content.loader.ThemeContentLoader;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.List;

public class AppsFragment<T extends BaseApplication> extends ThemeScreen implements ApplicationAdapter.ItemClickListener,
        ThemeContentLoader.ApplicationsCallback {

    @SuppressWarnings("unused")
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AppsFragment.class);

    protected ApplicationAdapter adapter = null;

    public AppsFragment(ActivityController activityController, Bundle configHelper) {
        super(activityController, configHelper);
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        // The delegate is cast to ApplicationScreen, so any other ViewProvider throws
        // ClassCastException here. setListener then runs the parent's detach and releases the
        // screen.
        setListener((ApplicationScreen) delegate);
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String path, Bundle bundle) {
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public void onItemClick(PromotionData promo) {
        // Stays false when the app is not installed or its launch throws, which sends the user to
        // the store instead.
        boolean lb_opened = false;
        PackageManager pm = activity.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(promo.getPackageName());
        if (intent != null) {
            try {
                // The extra carries this app's own package name to the launched app.
                intent.putExtra("com.welvelia.android.applicationmanager.trigger.method.from_xref", activity.getPackageName());
                activity.startActivity(intent);
                // Logged only after startActivity returns, so a launch that throws is not counted.
                getMonitor().logAppLaunch(promo.getPackageName());
                lb_opened = true;
            } catch (ActivityNotFoundException anfe) {
                // do nothing
            }
        }

        if (!lb_opened) {
            // Example: the package is not installed, so getLaunchIntentForPackage returns null and
            // the store URI is viewed instead. If nothing handles that either, the click does
            // nothing.
            intent = new Intent(Intent.ACTION_VIEW, promo.getStoreUri());

            try {
                activity.startActivity(intent);
                getMonitor().logStoreRedirect(promo.getPackageName());
            } catch (ActivityNotFoundException anfe) {
                // do nothing
            }
        }
    }

    public void setListener(ApplicationScreen listener) {
        super.onDetached(listener);
        listener.release();
    }

    @Override
    public void onPageAction(String to) {
        super.onPageAction(to);
        // Cleared after navigation, so onLoaded ignores late results and the next build creates a
        // new screen.
        screen = null;
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onLoaded(List<PromotionData> lapps) {
        // Results are dropped while no screen exists. The adapter is always set whenever screen
        // is, because createContentView sets both together.
        if ((screen != null)) {
            adapter.setItems(lapps);
            adapter.notifyDataSetChanged();
        }
    }

    public ApplicationScreen createContentView(LayoutInflater inflater, ViewGroup container, String path, Bundle bundle) {

        // Calls ThemeScreen's buildScreen, not this class's override, so it does not recurse back
        // into this method.
        super.buildScreen(inflater, container, path, bundle);
        BaseToolbarManager toolbar = obtainDelegate(path, bundle);

        // The screen and adapter are kept across calls, and only a missing one is created.
        if (screen == null) {
            screen = new ApplicationScreen(activity, inflater, container, toolbar);
            if (adapter == null) {
                adapter = new ApplicationAdapter(activity, this);
                adapter.setItemClickListener(this);
            }
            ((ApplicationScreen) screen).setAdapter(adapter);
        }

        toolbar.setTitleText(activity.getString(R.string.theme_help_home_apps, activity.getString(R.string.theme_brand_name)));

        // A new loader is made on every build, so each build requests the list again. The reply
        // arrives through onLoaded or onFailure.
        ThemeContentLoader loader = new ThemeContentLoader(app);
        loader.loadApplications(this);

        return (ApplicationScreen) screen;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String path, Bundle bundle) {
        return createContentView(inflater, container, path, bundle);
    }

    @Override
    public String[] getPermissions() {
        return new String[] { "/theme/applis" };
    }
}
