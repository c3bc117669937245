/*
 * Shows the list of domain alerts, loaded through the application's alert web service and reloaded
 * when the notifier reports a relevant change. Building the screen creates the AlertListScreen
 * only once, sets this class as its click listener and queues a cached-alerts request. Replies
 * come back through onSuccess and onError, where the integer in params[0] tells a list load (0)
 * from a deletion (1). A tap opens the alert detail page. A long press offers view or delete, and
 * a delete needs a second confirmation before the row is removed locally and the delete request is
 * queued.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AlertWebService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.view.list.AlertAdapter;
import com.welvelia.android.homescope.view.screen2.AlertListScreen;
import com.welvelia.android.homescope.view.widget.HomeViewDeleteDialog;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class DomainAlertsFragment extends BaseScreen implements ExtendedObserver,
        ResponseCallback, AlertAdapter.OnAlertClickListener {

    private static final Logger log = LoggerFactory.getLogger(DomainAlertsFragment.class);

    private AlertWebService alertManager;
    /**
     * Built once per screen creation; showDeleteConfirm swaps its yes button on each use so the
     * listener holds the id of the alert being confirmed.
     */
    private SimpleProgressDialog deleteDialog = null;
    /**
     * Recreated on every long press; kept as a field so the inner click listeners can dismiss it.
     */
    private HomeViewDeleteDialog optionsDialog = null;

    // Constructeur
    public DomainAlertsFragment(ActivityController controller, Bundle params) {
        super(controller, params);
        // Registered at construction so onChanged can refresh the list; onPageDestroyed removes this
        // registration.
        Notifier.getInstance().registerObserver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before createAlertsView runs, since refreshAlerts uses it; the cast requires
        // app to be a HomescopeApplication.
        alertManager = ((HomescopeApplication) app).getAlertWebService();
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String path, Bundle params) {
        return createAlertsView(inflater, container, path, params);
    }

    public AlertListScreen createAlertsView(LayoutInflater inflater, ViewGroup container, String path, Bundle params) {
        super.buildScreen(inflater, container, path, params);
        setFullscreen(false);
        // A screen still held from an earlier build is reused, so the dialog and click listener
        // are set up only when a new view is made, while the alert list is reloaded on every
        // build.
        if (screen == null) {
            screen = new AlertListScreen(activity, inflater, container);
            createDeleteDialog();
            ((AlertListScreen) screen).setItemClickListener(this);
        }
        refreshAlerts();
        AppReporter.logPageView(app, "list_alerts", null);

        return (AlertListScreen) screen;
    }

    @Override
    public void onPageDestroyed() {
        Notifier.getInstance().removeObserver(this);

        // The confirmation dialog outlives no page: if it is open when the page is destroyed it is
        // closed first.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        super.onPageDestroyed();
    }

    @Override
    public void onDetached(ViewProvider view) {
        // Passes through setScreen, which runs the base detach and then releases the view.
        setScreen((AlertListScreen) view);
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing screen makes the next build create a fresh view and dialog, and makes any reply
        // arriving meanwhile skip its UI update.
        screen = null;
    }

    private void createDeleteDialog() {
        deleteDialog = new SimpleProgressDialog(activity);
        deleteDialog.setTitle(R.string.domain_alert_delete_confirm_title);
        deleteDialog.setMessage(R.string.domain_alert_delete_confirm_message);
        deleteDialog.setCancelable(false);

        // The positive button is labelled "no" and only closes the dialog; the confirming action
        // sits on the negative button.
        deleteDialog.setPositiveButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteDialog.dismiss();
            }
        });
    }

    private void showDeleteConfirm(final long alertId) {
        // The listener is replaced on each call, so confirming deletes only the alert most
        // recently chosen.
        deleteDialog.setNegativeButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteDialog.dismiss();
                AppReporter.logUserAction(app, "delete_alert_long", null);
                deleteAlert(alertId);
            }
        });
        deleteDialog.show();
    }

    /**
     * The row is removed before the server answers; if the request fails, onError with flag 1
     * reloads the list so the row comes back from the server's data.
     */
    private void deleteAlert(long alertId) {
        // Suppression ok demandée par l'utilisateur
        if (screen != null) {
            ((AlertListScreen) screen).removeAlert(alertId);
        }
        // envoi de la requete de suppression
        alertManager.queueDeleteAlert(alertId, 6, 0, this, 1);
    }

    private void refreshAlerts() {
        // Replies to this request carry flag 0 and replace the whole list in onSuccess.
        alertManager.queueCachedAlerts(6, 2, this, 0);
    }

    @Override
    public void onSuccess(Object value, Object... params) {
        // params[0] must hold an Integer or the cast throws; when screen is null the reply is
        // dropped.
        int querryFlag = (Integer) params[0];

        if (screen != null) {
            switch (querryFlag) {
                // A successful delete (flag 1) needs no work because its row was already removed
                // in deleteAlert.
                case 0:// Mise à jour de la liste des alertes
                    List<Announcement> announcements = Announcement.castToList(value);
                    ((AlertListScreen) screen).setAlerts(announcements);
                    break;
            }
        }

    }

    @Override
    public void onError(ServiceException exception, Object... params) {
        int querryFlag = (Integer) params[0];

        if (screen != null) {
            switch (querryFlag) {
                case 0:
                    if (exception != null) {
                        ((Domwatch) activity).showError(exception);
                    }
                    break;
                // After a failed delete, the error is shown and the list is reloaded to undo the
                // local removal.
                case 1:
                    if (exception != null) {
                        ((Domwatch) activity).showError(exception);
                    }
                    refreshAlerts();
                    break;
            }
        }

    }

    @Override
    public void onChanged(int chanId, String... params) {
        // Only these three channel ids trigger a reload, and only while a view exists; all others
        // are ignored.
        switch (chanId) {
            case 8:
            case 9:
            case 22:
                if (screen != null) {
                    refreshAlerts();
                }
                break;
            default:
                // ignored
                break;
        }
    }

    @Override
    public void onChangedPair(int chanId, int count, String... params)
    {
    }

    @Override
    public void onAlertClicked(final Announcement announcement, boolean longClick) {
        // A short tap goes straight to the detail page, passing the alert id under the "bki_ai"
        // key, the same key the dialog's view action uses.
        if (!longClick) {
            // Affichage des détails de l'alerte
            AppReporter.logUserAction(app, "show_alert_detail", null);

            Bundle params = new Bundle();
            params.putLong("bki_ai", announcement.announcementId);
            getNavigator().navigate("/domain/alert", params);
        } else {
            // affichage dialog avec action
            optionsDialog = new HomeViewDeleteDialog(activity);
            // The view action repeats the short-tap navigation; the delete action closes this
            // dialog and opens the yes/no confirmation.
            optionsDialog.setTitle(R.string.activity_name);
            optionsDialog.setViewMessage(R.string.domain_alert_see,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            optionsDialog.dismiss();
                            AppReporter.logUserAction(app, "show_alert_detail", null);

                            Bundle params = new Bundle();
                            params.putLong("bki_ai", announcement.announcementId);
                            getNavigator().navigate("/domain/alert", params);
                        }
                    }
            );

            optionsDialog.setDeleteButton(R.string.domain_alert_delete,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            optionsDialog.dismiss();
                            showDeleteConfirm(announcement.announcementId);
                        }
                    }
            );

            optionsDialog.show();
        }
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/domain/alerts"};
    }

    @Override
    public int getTitleRes(String intentPath) {
        return R.string.domain_alert_title_action_bar;
    }

    @Override
    public int getTimeoutSeconds(String intentPath) {
        // Every path on this screen uses a fixed six-second timeout.
        return 6;
    }

    /**
     * Runs the base detach for the given view and then calls its release.
     */
    public void setScreen(AlertListScreen screen) {
        super.onDetached(screen);
        screen.release();
    }

}
