/*
 * Lists recordings and lets the user play or delete them. Every build shows the RecordScreen and
 * asks the home service for the recording list, tagged 0. Notifier events 6 and 7 reload the list
 * while a screen exists. A tap opens the video page directly. A long tap offers play or delete,
 * and a confirmed delete marks the row, sends a delete request tagged 1 and reloads the list when
 * that request fails. The observer is registered in the constructor and removed in
 * onPageDestroyed.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.HomeService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.view.screen2.RecordScreen;
import com.welvelia.android.homescope.view.widget.HomeViewDeleteDialog;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Acts as page controller, notifier observer, service callback and list listener, and shares the
 * screen field with the base class.
 */
public class RecordingListFragment extends BaseScreen implements
        ExtendedObserver, ResponseCallback, RecordScreen.RecordListener {

    private static final Logger LOG = LoggerFactory.getLogger(RecordingListFragment.class);

    /**
     * Set in onCreate, and both the load and delete requests go through it.
     */
    private HomeService recordingService;

    /**
     * Created in createListView when a new screen is built, so showDeleteConfirmation relies on a
     * screen having been built first.
     */
    private SimpleProgressDialog deleteConfirmDialog = null;

    /**
     * A new dialog replaces this one on every long tap.
     */
    private HomeViewDeleteDialog recordingActionsDialog = null;

    /**
     * Constructeur
     *
     * @param controller Reference a l'activite pour les transitions ente pages
     * @param args       Arguments optionnels
     */
    public RecordingListFragment(ActivityController controller, Bundle args) {
        super(controller, args);

        // Registered once here and removed in onPageDestroyed. Nothing registers it again, so
        // onChanged stops reaching this instance once the page has been shown.
        Notifier.getInstance().registerObserver(this);
    }

    /**
     * The yes listener is replaced on every call so that it deletes this call's recordId, and the
     * dialog itself is reused.
     */
    private void showDeleteConfirmation(final long recordId) {
        deleteConfirmDialog.setNegativeButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConfirmDialog.dismiss();
                // Deletion only starts after the user confirms.
                deleteRecording(recordId);
            }
        });

        deleteConfirmDialog.show();
    }

    private void deleteRecording(long recordId) {
        // Mise a jour en mode suppression
        ((RecordScreen) screen).updateRecord(recordId);
        // The trailing 1 comes back as params[0] in onError, whose case 1 reloads the list
        // whether the delete failed or not.
        recordingService.requestRecordDelete(recordId, 7, 0, this, 1);
    }

    /**
     * The positive slot carries the "no" label and only closes the dialog, while the delete goes
     * on the negative slot.
     */
    private void createDeleteConfirmDialog() {
        deleteConfirmDialog = new SimpleProgressDialog(activity);
        deleteConfirmDialog.setTitle(R.string.domain_record_delete_confirm_title);
        deleteConfirmDialog.setMessage(R.string.domain_record_delete_confirm_message);
        deleteConfirmDialog.setCancelable(false);
        deleteConfirmDialog.setPositiveButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConfirmDialog.dismiss();
            }
        });
    }

    /**
     * Tagged 0: the list arrives in onSuccess case 0, and errors arrive in onError case 0.
     */
    private void loadRecordings() {
        // Chargement de l'historique
        recordingService.requestItems(7, 2, this, 0);
    }

    /**********************************************************
     * Event receivers
     **********************************************************/

    @Override
    public void onChangedPair(int requestCode, int progress, String... params) {

    }

    @Override
    public void onChanged(int responseType, String... params) {
        // Only events 6 and 7 trigger a reload, and the reload happens only while a screen is
        // held.
        switch (responseType) {
            case 6:
            case 7:
                if (screen != null) {
                    loadRecordings();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Needs the application object to be a HomescopeApplication for this cast.
        recordingService = ((HomescopeApplication) app).getHomeService();
    }

    @Override
    public void onError(ServiceException ex, Object... params) {
        // params must begin with an Integer tag, 0 for a load or 1 for a delete; an empty array or
        // another type throws.
        final int responseType = (Integer) params[0];

        // Filtrage des evenement UI uniquement si la page est visible
        if (screen != null) {
            // Errors with any other tag, or errors arriving while screen is null, are ignored.
            switch (responseType) {
                case 0:
                    // A null exception shows nothing.
                    if (ex != null) {
                        ((Domwatch) activity).showError(ex);
                    }
                    break;
                case 1:
                    if (ex != null) {
                        ((Domwatch) activity).showError(ex);
                    }
                    // reload all records on deletion attempt (whether successful or not)
                    loadRecordings();
                    break;
            }
        }
    }

    @Override
    public void onDetached(ViewProvider provider) {
        // Detaching goes through bindListView, which detaches and then releases the view.
        bindListView((RecordScreen) provider);
    }

    @Override
    public void onRecordSelected(final Recording recording, boolean longClick) {
        // Both branches open the video page with the same bundle and log the same "show_recording"
        // action.
        if (!longClick) {
            // On tap, play video directly

            AppReporter.logUserAction(this.app, "show_recording", null);

            Bundle recordingParams = new Bundle();
            // The bundle carries the recording's video URL together with the two boolean flags the
            // video page reads.
            recordingParams.putString("url_video", recording.getVideoUrl());
            recordingParams.putBoolean("use_session", true);
            recordingParams.putBoolean("hvlh_bkb_fsv", true);
            getNavigator().navigate("/video", recordingParams);
        } else {
            // On long tap, show choice action dialog
            recordingActionsDialog = new HomeViewDeleteDialog(activity);
            // The play and delete rows each close this dialog before acting.
            recordingActionsDialog.setTitle(R.string.activity_name);
            recordingActionsDialog.setViewMessage(R.string.domain_record_play, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppReporter.logUserAction(app, "show_recording", null);

                    recordingActionsDialog.dismiss();

                    Bundle recordingParams = new Bundle();
                    recordingParams.putString("url_video", recording.getVideoUrl());
                    recordingParams.putBoolean("use_session", true);
                    recordingParams.putBoolean("hvlh_bkb_fsv", true);
                    getNavigator().navigate("/video", recordingParams);
                }
            });
            recordingActionsDialog.setDeleteButton(R.string.domain_record_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppReporter.logUserAction(app, "delete_recording", null);

                    recordingActionsDialog.dismiss();
                    // The delete row does not remove anything itself; it opens the separate yes/no
                    // confirmation.
                    showDeleteConfirmation(recording.recordingId);
                }
            });
            recordingActionsDialog.show();
        }
    }

    /**********************************************************
     * Gestion de l'affichage
     **********************************************************/

    public void bindListView(RecordScreen listView) {
        // The base detach runs before the list view is released.
        super.onDetached(listView);
        listView.release();
    }

    @Override
    public void onSuccess(Object result, Object... params) {
        // Notre ecran est-il visible ?
        final int responseType = (Integer) params[0];
        // Only tag 0 is handled, so a successful delete, tagged 1, does not reach the list from
        // here.
        if (screen != null) {
            switch (responseType) {
                // Traitement de la resultat du chargement des donnees
                case 0:
                    // The raw result is converted to a list of Recording before it replaces the
                    // screen's rows.
                    List<Recording> historyData = Recording.castList(result);

                    ((RecordScreen) screen).setRecords(historyData);
                    break;
            }
        }
    }


    /**********************************************************
     * Cycle de vie d'une vue
     **********************************************************/

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing screen stops both service callbacks and notifier events from touching the UI
        // until the next build.
        screen = null;
    }

    @Override
    public int getTitleRes(String action) {
        return R.string.domain_record_title_action_bar;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        return createListView(inflater, container, action, params);
    }

    public RecordScreen createListView(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        // The base setup runs before the screen is created or reused.
        super.buildScreen(inflater, container, action, params);

        // Initialization
        setFullscreen(false);

        // Obtention des donnees et creation de la liste
        if (screen == null) {
            // The activity must be a Domwatch for this cast, and the delete dialog is created at
            // the same time as the screen.
            screen = new RecordScreen((Domwatch) activity, inflater, container);
            createDeleteConfirmDialog();
            ((RecordScreen) screen).setListener((RecordScreen.RecordListener) this);
        }
        // Chargement des enregistrements

        loadRecordings();
        // Logged on every build, next to the reload that starts on every build.
        AppReporter.logPageView(app, "list_recordings", null);
        return (RecordScreen) screen;
    }

    @Override
    public void onPageDestroyed() {
        // Suppression de l'ecouteur
        Notifier.getInstance().removeObserver(this);

        // Only the confirmation dialog is closed here; the long-tap actions dialog is not touched.
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            deleteConfirmDialog.dismiss();
        }

        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(String action) {
        // Returns 7 whatever the action.
        return 7;
    }

    @Override
    public String[] getPermissions() {
        // A single permission path covers every action of this page.
        return new String[]{
                "/domain/record"
        };
    }
}
