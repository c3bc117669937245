/*
 * Shows one alert fetched from the alert web service, lets the user delete it, and opens its
 * recording as an image page or a video page. createAlertView builds the screen and both dialogs
 * once, finds the alert id in the page path or its arguments, and queues a fetch. Results come
 * back through onSuccess and onError, which read keys[0] as the tag given after the callback when
 * the request was queued: 0 for the alert fetch, 1 for a delete, 2 for a list refresh. The screen
 * field is the shared state: callbacks do nothing once onPageAction has nulled it, and the dialogs
 * must exist before any callback or click uses them.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.AlertWebService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.model.VideoInfo;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.view.screen2.AlertScreen;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Alert details panel
 * 
 */
public class AlertDetailPanel extends BaseScreen implements ExtendedObserver, ResponseCallback,
        AlertScreen.OnAlertDeleteListener, AlertScreen.OnRecordClickListener {

    /**
     * Slf4j Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(AlertDetailPanel.class);
    
    /**
     * Loading dialog
     */
    private SimpleProgressDialog loadingDialog = null;
    
    /**
     * Delete confirmation dialog
     */
    private SimpleProgressDialog deleteDialog = null;
    
    /**
     * Host panel
     */
    AlertScreen.OnBackClickListener parentPanel = null;

    /**
     * This observer is registered here and removed in onPageDestroyed.
     */
    public AlertDetailPanel(final ActivityController controller, final Bundle savedState) {
        super(controller, savedState);
        Notifier.getInstance().registerObserver(this);
    }

    /**
     * Builds a path under the "/alert" prefix that getPermissions lists; for alertId 42 it returns
     * "/alert/42".
     */
    public static String buildAlertPath(final long alertId) {
        StringBuilder path = new StringBuilder();
        path.append("/alert");
        path.append('/');
        path.append(alertId);
        return path.toString();
    }

    /**
     * Rebinds the positive button on every call, so "yes" deletes the id from the latest request
     * and not one captured earlier. deleteDialog must already exist, and createAlertView creates
     * it together with the screen.
     */
    private void confirmDelete(final long id) {
        deleteDialog.setPositiveButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                deleteDialog.dismiss();
                AppReporter.logUserAction(app, "delete_alert", null);
                deleteAlert(id);
            }
        });

        deleteDialog.show();
    }

    /**
     * Passes null as the callback where the other queued requests pass this, so no result tag is
     * registered for the read mark.
     */
    private void markAlertRead(final Announcement alert) {
        ((HomescopeApplication) app).getAlertWebService()
            .queueMarkAlertRead(alert.announcementId, 6, 2, null);
    }

    /**
     * Switches the shared loading dialog to its deleting message, then queues the delete with tag
     * 1. On success, tag 1 closes the dialog and leaves the page. On error, tag 1 closes the
     * dialog and shows the service error when one is given.
     */
    private void deleteAlert(final long id) {
        showDeletingDialog();
        ((HomescopeApplication) app).getAlertWebService().queueDeleteAlert(
                id, 6, 2, this, 1);
    }

    /**
     * Returns the first piece that splitPath yields for the "/alert" prefix, or null when it
     * yields nothing. createAlertView treats null as no alert to show.
     */
    private static String extractAlertId(final String pagePath) {
        String id = null;

        String[] params = splitPath(pagePath, "/alert");

        if (params != null && params.length > 0) {
            id = params[0];
        }

        return id;
    }

    /**
     * A single dialog serves both the loading state and the deleting state. It is not cancelable,
     * so only its buttons or code close it.
     */
    private void createLoadingDialog() {
        loadingDialog = new SimpleProgressDialog(activity);
        loadingDialog.setTitle(R.string.activity_name);
        loadingDialog.setCancelable(false);
        loadingDialog.showProgress();
    }

    private void showLoadingDialog() {
        // Show the dialog
        loadingDialog.setMessage(R.string.loading_in_progress);
        // Cancelling leaves the page the same way a finished delete does: through the host panel
        // when setParentPanel supplied one, otherwise back to the last default page.
        loadingDialog.setNegativeButton(R.string.theme_btn_cancel,
                new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadingDialog.dismiss();
                if (parentPanel != null) {
                    parentPanel.onBackClick();
                }
                else {
                    getNavigator().resumeLastDefault();
                }
            }
        });
        loadingDialog.show();
    }

    private void showDeletingDialog() {
        // Show the dialog
        loadingDialog.setMessage(R.string.deletion_in_progress);
        // Overwrites the negative button that showLoadingDialog may have set, leaving no text and
        // no listener while a delete runs.
        loadingDialog.setNegativeButton(0, null);
        loadingDialog.show();
    }

    /**
     * Only the "no" button is fixed here; confirmDelete supplies the "yes" button for each alert.
     */
    private void createDeleteDialog() {
        deleteDialog = new SimpleProgressDialog(activity);
        deleteDialog.setTitle(R.string.domain_alert_delete_confirm_title);
        deleteDialog.setMessage(R.string.domain_alert_delete_confirm_message);
        deleteDialog.setCancelable(false);
        deleteDialog.setNegativeButton(R.string.no_btn,
                new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * Notifier changes are ignored here; this panel reacts only to the callbacks of its own
     * requests.
     */
    @Override
    public void onChangedPair(int type, int keyId, String... params) {
    }

    @Override
    public void onChanged(int type, String... params) {
    }

    /**
     * Tags 0 and 2 (alert fetch and list refresh) show the same coded error. Tag 1 (delete) shows
     * the service's own exception only when it is not null, but closes the dialog in either case.
     */
    @Override
    public void onError(ServiceException ex, Object... keys) {
        final int userData = (Integer) keys[0];
        // Results that arrive after onPageAction nulled the screen are dropped, so no dialog or
        // error appears for a page that is gone.
        if (screen == null) {
            return;
        }
        switch (userData) {
        case 0:
            loadingDialog.dismiss();
            ((Domwatch) activity).showError(new CodedException(-105));
            break;
            
        case 1:
            loadingDialog.dismiss();
            if (ex != null) {
                ((Domwatch) activity).showError(ex);
            }
            break;
            
        case 2:
            loadingDialog.dismiss();
            ((Domwatch) activity).showError(new CodedException(-105));
            break;
            
        default:
            // IGNORE
            break;

        }
    }

    /**
     * Delegates to attachAlertView, which runs the base detach and then releases the screen.
     */
    @Override
    public void onDetached(ViewProvider screenProvider) {
        attachAlertView((AlertScreen) screenProvider);
    }

    /**
     * Chooses the viewer by URL extension. A summary such as ".../snap.jpg" gives "jpg" and opens
     * "/image". Any other extension, including "jpeg" or none at all, opens "/video".
     */
    @Override
    public void onRecordClick(VideoInfo target) {
        AppReporter.logUserAction(app, "show_alert_video", null);
        String url = target.getSummary();
        if ("jpg".equals(MimeTypeMap.getFileExtensionFromUrl(url))) {
            getNavigator().navigate("/image", ImageController.createArguments(url, true));
        } else {
            getNavigator().navigate("/video",
                    VideoPage.createArguments(url, true));
        }
    }

    @Override
    public void onDeleteClick(Announcement target) {
        confirmDelete(target.announcementId);
    }

    /**
     * The listener is kept for the dialog's cancel path and the delete success path; it is also
     * handed to the screen now if one already exists.
     */
    public void setParentPanel(AlertScreen.OnBackClickListener parent) {
        parentPanel = parent;
        // In case our screen is already initialized
        if (screen != null) {
            ((AlertScreen) screen).setBackClickListener(parent);
        }
    }

    public void attachAlertView(final AlertScreen screen) {
        super.onDetached(screen);
        screen.release();
    }

    @Override
    public void onSuccess(Object data, Object... keys) {
        final int userData = (Integer) keys[0];

        if (screen == null) {
            return;
        }
        AlertWebService loader = ((HomescopeApplication) app).getAlertWebService();

        switch (userData) {
        case 0:
            String refresh = null;
            long id = 0;
            Announcement event = (Announcement) data;
            // A non-null alert is displayed, and an alert still flagged new is also marked read.
            if (event != null) {
                loadingDialog.dismiss();
                
                ((AlertScreen) screen).setAlert(event);
                if (event.isNew()) {
                    markAlertRead(event);
                }
            }
            else {
                // A null alert starts the retry path, which reads the id from keys[1] and the page
                // path from keys[2], both passed by createAlertView.
                if (keys.length >= 2) {
                    id = (Long)keys[1];
                }
                if (keys.length >= 3) {
                    refresh = (String)keys[2];
                }

                // Only page paths starting with "/alert" refresh the list and retry. For
                // "/domain/alert", as opened from HomePanel, a missing alert goes straight to the
                // coded error.
                if ((refresh != null) && (refresh.startsWith("/alert"))) {
                    showLoadingDialog();
                    loader.queueListAlertsForId(
                            id,
                            6, 2,
                            this,
                            2,
                            id
                    );
                }
                else {
                    loadingDialog.dismiss();
                    ((Domwatch) activity).showError(new CodedException(-105));
                }
            }
            break;
        // The delete finished, so the page is left the same way the loading dialog's cancel leaves
        // it.
        case 1:
            loadingDialog.dismiss();

            if (parentPanel != null) {
                parentPanel.onBackClick();
            }
            else {
                getNavigator().resumeLastDefault();
            }
            break;
        // The list was refreshed, so the alert is fetched again with tag 0 but without the page
        // path. keys.length is then 2 and refresh stays null, so a second null result ends in the
        // coded error instead of refreshing again.
        case 2:
            long eventId = (Long) keys[1];
            loader.queueAlertById(
                    eventId,
                    6, 2,
                    this,
                    0,
                    eventId
            );
            break;
        default:
            break;
        }
    }

    /**
     * Drops the host listener and the screen, so late callbacks return early and the next
     * createAlertView builds a fresh screen and fresh dialogs.
     */
    @Override
    public void onPageAction(final String pagePath) {
        super.onPageAction(pagePath);
        parentPanel = null;
        screen = null;
    }

    @Override
    public int getTitleRes(final String pagePath) {
        return R.string.domain_alert_title_detail_action_bar;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, final String pagePath,
            final Bundle viewArgs) {
        return createAlertView(inflater, container, pagePath, viewArgs);
    }

    /**
     * Create view if not already done
     *
     */
    public AlertScreen createAlertView(LayoutInflater inflater, ViewGroup container, final String pagePath, final Bundle viewArgs) {
        super.buildScreen(inflater, container, pagePath, viewArgs);
        setFullscreen(false);

        // A redirected entry rebuilds the navigation stack from scratch: the wheel page with the
        // alert domain, then the alert list, then this page, pushed in that order.
        if ((viewArgs != null)
                && (viewArgs.getBoolean("redirected", false))) {
            NavigationStack stack = app.getNavigationStack();
            if (stack != null) {
                stack.clear();

                Bundle args = new Bundle();
                args.putSerializable("ddd", HomeDomain.ALERT);
                stack.push("/wheel", args);
                stack.push("/domain/alerts", null);
                stack.push(pagePath, viewArgs);
            }
        }

        // The screen, the dialogs and the listeners are made once per screen lifetime; because
        // onPageAction nulls the screen, the next call makes them again.
        if (screen == null) {
            screen = new AlertScreen(activity, inflater, container);

            // Create dialogs
            createLoadingDialog();
            createDeleteDialog();

            // Set callbacks
            ((AlertScreen) screen).setRecordClickListener(this);
            ((AlertScreen) screen).setListener((AlertScreen.OnAlertDeleteListener) this);
        }

        // The "/domain/alert" page takes its id from the "bki_ai" argument that HomePanel sets,
        // and Bundle.getLong gives 0 when the key is absent. Other paths carry the id in the path
        // itself, and a non-numeric id makes Long.parseLong throw NumberFormatException.
        long alertId = 0;
        if("/domain/alert".equals(pagePath) && viewArgs != null) {
            alertId = viewArgs.getLong("bki_ai");
        } else {
            String id = extractAlertId(pagePath);
            // With no id the method returns null before it queues any request or logs the page
            // view.
            if(id == null) { return null; }
            alertId = Long.parseLong(id);
        }
        
        ((HomescopeApplication) app).getAlertWebService()
            .queueAlertById(alertId, 6, 2, this, 0, alertId, pagePath);

        // Report event
        AppReporter.logPageView(app, "alert_details", null);
        return (AlertScreen) screen;
    }

    @Override
    public void onPageDestroyed() {
        // Each dialog is checked for null because it exists only after createAlertView has built a
        // screen.
        Notifier.getInstance().removeObserver(this);
        // Any dialog still open is dismissed when the page is destroyed.
        if ((loadingDialog != null) && (loadingDialog.isShowing())) {
            loadingDialog.dismiss();
        }
        if ((deleteDialog != null) && (deleteDialog.isShowing())) {
            deleteDialog.dismiss();
        }
        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(final String pagePath) {
        return 6;
    }
	/**
	 * Lists both paths this panel answers to, one for each way createAlertView finds the alert id.
	 */
	@Override
	public String[] getPermissions() {
		return new String[] { "/domain/alert", "/alert" };
	}
}
