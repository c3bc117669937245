/*
 * Lists the saved ambiances and lets the user add, edit or delete them. createContentView gets the
 * LuxLevelManager, builds or reuses the view, rebuilds the delete dialog and starts a load with
 * request code 1. onSuccess handles code 1 by storing and showing the list. A delete is confirmed
 * in the dialog and sent with code 2 and the ambiance as an extra parameter, which comes back as
 * params[1] in onSuccess or onError. A Notifier change of type 30 reloads the list while a screen
 * exists.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.LuxLevelManager;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ChangeObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.view.screen2.AmbianceSettingsView;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class AmbianceSettingsController extends BaseScreen implements ChangeObserver, ResponseCallback, AmbianceSettingsView.AmbianceListener {

    /**
     * Rebuilt on every createContentView. onDeleteAmbianceClicked assumes it already exists.
     */
    private SimpleProgressDialog deleteDialog = null;
    private static final Logger logger = LoggerFactory.getLogger(AmbianceSettingsController.class);
    private LuxLevelManager ambianceStore;
    /**
     * Filled by a code-1 load and shortened by each successful delete; the delete branch assumes a
     * load has already filled it.
     */
    private List<Ambiance> ambiances;

    public AmbianceSettingsController(ActivityController activity, Bundle args) {
        super(activity, args);

        Notifier.getInstance().registerObserver(this);
    }

    private void createDeleteDialog() {
        // The positive button is labelled "no" and only closes the dialog. The "yes" action is the
        // negative button, which onDeleteAmbianceClicked sets for each ambiance.
        deleteDialog = new SimpleProgressDialog(activity);
        deleteDialog.setTitle(R.string.settings_ambiance_deletion_dialog_title);
        deleteDialog.setCancelable(false);

        deleteDialog.setPositiveButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing except closing the dialog
                deleteDialog.dismiss();
            }
        });
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String pageName, Bundle params) {
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public void onChangedPair(final int resourceType, final int changeType, String... params) {
    }

    @Override
    public void onChanged(final int resourceType, String... params) {
        // Notifications that arrive while no view exists are dropped, so no load starts.
        if (screen != null) {
            switch (resourceType) {
                // Uses the same arguments and request code 1 as the load in createContentView, so
                // the reply replaces the list in onSuccess.
                case 30:
                    // Reload the ambiances list
                    ambianceStore.loadLevelsAsync(9, 2, this, 1);
                    break;
                default:
                    // Not managed
            }
        }
    }

    @Override
    public void onError(ServiceException e, Object... params) {
        // The boxed code is unboxed by the switch, so a null params[0] would throw.
        Integer requestCode = (Integer) params[0];
        // Errors that arrive after the view is gone show nothing. A failed code-1 load shows
        // nothing either, since only code 2 is handled.
        if (screen != null){
            switch (requestCode) {
                case 2:
                    // params[1] is the ambiance passed as the last argument of deleteLevelAsync;
                    // only code 2 requests carry it.
                    Ambiance ambiance = (Ambiance) params[1];
                    String msg = activity.getString(R.string.domain_automation_ambiance_delete_error, ambiance.getLabel());
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onDetached(ViewProvider vpd) {
        refreshView((AmbianceSettingsView) vpd);
    }

    @Override
    public void onDeleteAmbianceClicked(final Ambiance ambiance) {
        // The message and the "yes" button are reset on each click, so the button's listener
        // captures the ambiance that was just clicked and replaces the one set before.
        deleteDialog.setMessage(activity.getString(R.string.settings_ambiance_deletion_dialog_message, ambiance.getLabel()));

        deleteDialog.setNegativeButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog and delete the ambiance
                deleteDialog.dismiss();

                // Request code 2 and the ambiance come back as params[0] and params[1] in
                // onSuccess or onError.
                ambianceStore.deleteLevelAsync(ambiance.getAmbianceId(), 9, 2,
                        AmbianceSettingsController.this, 2, ambiance);

                // This toast appears as soon as the request is sent, before its result is known.
                Toast.makeText(activity, R.string.domain_automation_ambiance_delete_ongoing, Toast.LENGTH_SHORT).show();
            }
        });

        deleteDialog.show();
    }

    public void refreshView(AmbianceSettingsView vpd) {
        super.onDetached(vpd);
        vpd.release();
    }

    @Override
    public void onSuccess(Object data, Object... params) {
        Integer requestCode = (Integer) params[0];
        if (screen != null){
            switch (requestCode) {
                case 1:
                    // A null result becomes an empty list, so a later remove and setAmbiances
                    // still have a list to work on.
                    ambiances = Ambiance.castToList(data);
                    if (ambiances == null) { // No ambiance found
                        ambiances = new ArrayList<Ambiance>();
                    }
                    ((AmbianceSettingsView) screen).setAmbiances(ambiances);
                    break;
                case 2:
                    Ambiance ambiance = (Ambiance) params[1];
                    String msg = activity.getString(R.string.domain_automation_ambiance_delete_success, ambiance.getLabel());
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    // remove relies on Ambiance equality; if no element matches, the list is
                    // unchanged but is still pushed to the view.
                    ambiances.remove(ambiance);
                    ((AmbianceSettingsView)screen).setAmbiances(ambiances);
                    break;
            }
        }
    }

    @Override
    public void onPageAction(String pageAction) {
        super.onPageAction(pageAction);
        // To force update the view on back press
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String pageName, Bundle params) {
        return createContentView(inflater, container, pageName, params);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/settings/ambiance"};
    }

    @Override
    public void onAmbianceSelected(Ambiance ambiance) {
        AmbiancePickerFragment.openEditAmbiancePicker(activity, ambiance);
    }

    public AmbianceSettingsView createContentView(LayoutInflater inflater, ViewGroup container, String pageName, Bundle params) {
        super.buildScreen(inflater, container, pageName, params);
        setFullscreen(false);

        // The store is fetched on every build, and this assignment must come before the load
        // below.
        ambianceStore = ((HomescopeApplication) app).getLuxLevelManager();

        if (screen == null) {
            BaseToolbarManager vpd = obtainDelegate(pageName, params);
            screen = new AmbianceSettingsView(activity, inflater, container, vpd);
            vpd.setTitleRes(R.string.settings_ambiance_header);
            ((AmbianceSettingsView) screen).setListener((AmbianceSettingsView.AmbianceListener) this);
        }

        // The dialog is rebuilt even when the view is reused, so onDeleteAmbianceClicked always
        // has one.
        createDeleteDialog();

        // Each build reloads the list; the result arrives in onSuccess with code 1.
        ambianceStore.loadLevelsAsync(9, 2, this, 1);

        AppReporter.logPageView(app, "list_ambiences", null);

        return (AmbianceSettingsView) screen;
    }

    @Override
    public void onPageDestroyed() {
        Notifier.getInstance().removeObserver(this);
        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(String pageName) {
        return 22;
    }

    @Override
    public void onAddAmbianceClicked() {
        AmbiancePickerFragment.openNewAmbiancePicker(activity);
    }
}
