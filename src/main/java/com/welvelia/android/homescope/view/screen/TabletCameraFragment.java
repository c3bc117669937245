/*
 * Shows a tablet list of cameras, a detail pane for the selected camera, and a list of recordings
 * that can be played or deleted. Service requests pass this object as callback plus a trailing
 * integer tag, and onSuccess and onError switch on that tag from info[0]: 5 for the camera list, 6
 * for a thumbnail, 0 for recordings and 1 for a deletion. The screen field acts as the liveness
 * flag: onPageAction sets it to null, after which onSuccess drops results. A Timer re-requests
 * snapshots of every listed camera every 30 seconds until stopRefreshTimer cancels it, and a
 * nested CameraPresenter builds the detail view.
 */
package com.welvelia.android.homescope.view.screen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.adapter.TwoDimensionsAdapterView;
import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.HomeService;
import com.welvelia.android.homescope.command.HomescopeCommandService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.notify.ExtendedObserver;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.view.screen2.CameraListView;
import com.welvelia.android.homescope.view.screen2.RecordScreen;
import com.welvelia.android.homescope.view.widget.HomeViewDeleteDialog;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pt.meo.android.smarthome.R;

public class TabletCameraFragment extends BaseScreen implements ExtendedObserver, ResponseCallback, RecordScreen.RecordListener {

    private final static Logger LOG = LoggerFactory.getLogger(TabletCameraFragment.class);
    /**
     * Last camera list accepted in onSuccess; each new list is compared with it element by element
     * so the view is rebuilt only on a change.
     */
    protected List<Camera2> entries;
    protected HomescopeCommandService requestManager;
    protected SettingsStore settingsStore;
    /**
     * A non-null timer makes scheduleRefresh(false) return without rescheduling; stopRefreshTimer
     * cancels and clears it.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Home service used to list recordings (tag 0) and to delete one (tag 1).
     */
    private HomeService commandQueue;
    private HomeViewDeleteDialog recordingDialog = null;
    private SimpleProgressDialog deleteDialog = null;
    /**
     * Presenter for the detail pane, created by onDeviceSelected on first use and dropped by
     * onPageAction.
     */
    CameraPresenter viewFactory = null;
    public TabletCameraFragment(ActivityController controller, Bundle args) {
        super(controller, args);
        // Registered at construction; onPageDestroyed removes this observer again.
        Notifier.getInstance().registerObserver(this);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        // requestManager, settingsStore and commandQueue are used without null checks by the later
        // methods, so those depend on this running first.
        HomescopeApplication homescopeApp = (HomescopeApplication) app;
        requestManager = homescopeApp.getCommandService();
        settingsStore = homescopeApp.getSettingsStore();
        commandQueue = homescopeApp.getHomeService();
    }

    @Override
    public void onDetached(ViewProvider provider) {
        bindView((CameraListView) provider);
    }

    /**
     * Releases the camera list view after the base class detaches it; onDetached casts its
     * provider to CameraListView, so any other provider type fails with ClassCastException.
     */
    public void bindView(CameraListView view) {
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onPageDestroyed() {
        // Stops change notifications before teardown and dismisses a visible delete confirmation
        // so it does not outlive the page.
        Notifier.getInstance().removeObserver(this);
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }

        super.onPageDestroyed();
    }

    @Override
    public void onChanged(int event, String... keys) {
        switch (event) {
            // Event 19 re-requests the device list with tag 5 and, if a view exists, redraws from
            // the current entries in the meantime.
            case 19:
                requestManager.enqueueListDevices(3, 2, this, 5);
                if (screen != null) {
                    refreshView();
                }
                break;
            // Events 6 and 7 both reload recordings, and only while a view exists.
            case 6:
            case 7:
                if (screen != null) {
                    refreshRecordings();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onChangedPair(int event, int kind, String... keys) {
    }

    protected void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Used only for an equality test in onSuccess; orders by cameraId, then cameras with a day
     * alarm first, then by title with null titles before non-null ones. Example: same id, neither
     * with a day alarm, titles "Garage" and "Hall" gives a negative result, so the pair counts as
     * changed.
     */
    protected static final Comparator<Camera2> entryComparator = new Comparator<Camera2>() {
        @Override
        public int compare(Camera2 lhs, Camera2 rhs) {
            // The initial -1 is always overwritten by one of the branches below.
            int result = -1;

            if (lhs.cameraId != rhs.cameraId) {
                result = (int) (lhs.cameraId - rhs.cameraId);

            } else {
                if (lhs.isDayAlarm() != rhs.isDayAlarm()) {
                    result = lhs.isDayAlarm() ? -1 : 1;
                } else {
                    String lTitle = lhs.getTitle();
                    String rTitle = rhs.getTitle();
                    if (lTitle == null) {
                        result = rTitle == null ? 0 : -1;
                    } else {
                        result = rTitle == null ? 1 : lTitle.compareTo(rTitle);
                    }
                }
            }

            return result;
        }

    };

    @Override
    public void onSuccess(Object result, Object... info) {
        int event = (Integer) info[0];

        // A result arriving after onPageAction cleared screen is ignored.
        if (screen == null) {
            return;
        }

        switch (event) {
            case 5:
                List<Camera2> cams = Camera2.castToList(result);
                if (cams == null) {
                    return;
                }
                boolean needRefresh = false;

                // detect changes in requested list
                final int newSz = cams.size();
                // The list counts as changed when there was none before, the size differs, or any
                // same-index pair differs, so a reordering also triggers a refresh. Example: old
                // [A, B] and new [B, A] compares A with B at index 0 and sets needRefresh.
                if (entries == null || entries.size() != newSz) {
                    needRefresh = true;
                } else {
                    for (int i = 0; i < newSz; i++)
                        if (entryComparator.compare(entries.get(i), cams.get(i)) != 0) {
                            needRefresh = true;
                            break;
                        }
                }

                if (needRefresh) {
                    // On a change the new list replaces entries, the first camera opens in the
                    // detail pane, and scheduleRefresh(true) restarts the snapshot timer with no
                    // initial delay.
                    entries = cams;
                    boolean mode = ((HomescopeApplication)app).getApiService().getHomeData().isHomescopeAccount();
                    if (screen != null) {
                        if (newSz > 0) {
                            onDeviceSelected(entries.get(0));
                        }
                        ((CameraListView) screen).showCameras(entries, mode);
                        scheduleRefresh(true);
                    }
                }
                break;
            case 6:
                // Tag 6 comes from the snapshot requests in scheduleRefresh, which pass the camera
                // as the extra value read here from info[1].
                Bitmap thumb = (Bitmap) result;
                Camera2 c = (Camera2) info[1];
                c.setThumbnail(thumb);
                if (screen != null) {
                    ((CameraListView) screen).refreshThumbs();
                }
                break;
            case 0:
                // Tag 0 answers refreshRecordings; a null or empty list shows the empty state
                // instead.
                List<Recording> recordings = Recording.castList(result);
                if (recordings != null && recordings.size() > 0) {
                    ((CameraListView) screen).setRecords(recordings);
                } else {
                    ((CameraListView) screen).showEmpty();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(final ServiceException error, final Object... info) {
        // Errors are routed by the same tags as in onSuccess; any other tag is ignored without a
        // message.
        int request = (Integer) info[0];

        switch (request) {
            case 0:
                if (error != null) {
                    ((Domwatch)activity).showError(error);
                }
                break;
            // Tag 1 is a failed deletion: removeRecording already took the row off the screen, so
            // the recordings are reloaded to bring it back.
            case 1:
                if (error != null) {
                    ((Domwatch)activity).showError(error);
                }
                refreshRecordings();
                break;
            default:
                break;
        }
    }

    @Override
    public String[] getPermissions() {
        return new String[] {"/tablet/camera"};
    }

    @Override
    public void onPageAction(String path) {
        super.onPageAction(path);

        // Clearing screen first makes late results in onSuccess return early; the detail presenter
        // receives the action before it is dropped, and the snapshot timer is stopped last.
        screen = null;
        if (viewFactory != null) {
            viewFactory.onPageAction("/tablet/camera");
            viewFactory = null;
        }

        stopRefreshTimer();
    }

    protected void refreshView() {
        // Without cached cameras a loading state is shown and the list is requested under tag 5;
        // otherwise the cached list is shown at once, an existing timer is kept or a delayed one
        // started, and the first camera opens in the detail pane.
        if (entries == null || entries.size() == 0) {
            ((CameraListView) screen).showLoading();
            requestManager.enqueueListDevices(3, 2, this, 5);
        } else {
            boolean mode = ((HomescopeApplication)app).getApiService().getHomeData().isHomescopeAccount();
            ((CameraListView) screen).showCameras(entries, mode);
            scheduleRefresh(false);
            if (entries.size() > 0) {
                onDeviceSelected(entries.get(0));
            }
        }
    }

    protected void scheduleRefresh(boolean reset) {
        // With reset false an existing timer is left untouched; with reset true it is cancelled
        // and replaced.
        if (refreshTimer != null) {
            if (!reset)
                return;

            refreshTimer.cancel();
        }

        // trigger thumbnail refresh if non-zero
        if (entries != null && entries.size() > 0) {
            refreshTimer = new Timer();
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread and reads entries as it is at that
                    // moment, sending one snapshot request per camera with tag 6 and the camera as
                    // extra value.
                    if (entries != null && entries.size() > 0) {
                        settingsStore.saveLastSnapshotUpdate();
                        for (Camera2 c : entries) {
                            requestManager.enqueueSnapshot(c, false, 8, 3, TabletCameraFragment.this,
                                    6, c);
                        }
                    }
                }
            };

            // The first run is immediate on reset and otherwise after the settings store's
            // throttle delay, then repeats every 30000 ms. Example: a delay of 5000 ms gives runs
            // at 5 s, 35 s, 65 s and so on.
            long start = reset ? 0 : settingsStore.getSnapshotThrottleDelay();
            refreshTimer.schedule(refreshTask, start,  30 * 1000);
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater layoutInflater, ViewGroup viewGroup, String s, Bundle bundle) {
        return createTabletView(layoutInflater, viewGroup, s, bundle);
    }

    public CameraListView createTabletView(LayoutInflater layoutInflater, ViewGroup viewGroup, String action, Bundle state) {
        // The base class prepares first; the CameraListView is created only once and reused on
        // later builds, while the data loads and the delete dialog are redone every time.
        super.buildScreen(layoutInflater, viewGroup, action, state);
        setFullscreen(false);

        if (screen == null) {
            screen = new CameraListView(((Domwatch)activity), layoutInflater, viewGroup,
                    new TwoDimensionsAdapterView.OnItemClickedListener() {
                        @Override
                        public void onItemClicked(TwoDimensionsAdapterView<?> adapterView, View view, int i, int i1) {
                            // Each list item view carries its Camera2 as tag, and that camera is
                            // opened in the detail pane.
                            Camera2 selected = (Camera2) view.getTag();
                            onDeviceSelected(selected);
                        }
                    });
        }
        refreshView();
        refreshRecordings();
        // Has to run before any delete confirmation, because showDeleteConfirmation uses
        // deleteDialog without a null check.
        createDeleteDialog();

        ((CameraListView) screen).setListener((RecordScreen.RecordListener) this);

        return ((CameraListView) screen);
    }

    /**
     * Fills the detail pane for camera c: the first call creates the presenter, later calls first
     * pass the page action to the existing presenter, as onPageAction does, before it builds the
     * new view inside the list's detail container.
     */
    private void onDeviceSelected(Camera2 c) {
        Bundle extras = new Bundle();
        // camera_wide comes from isLegacyModel, and tablet_mode is always true on this page.
        extras.putBoolean("camera_wide", c.isLegacyModel());
        extras.putBoolean("tablet_mode", true);
        extras.putLong("camera_id", c.cameraId);
        if (viewFactory == null) {
            viewFactory = new CameraPresenter(host, null);
        } else {
            viewFactory.onPageAction("/tablet/camera");
        }
        ViewProvider p = viewFactory.createCameraView(LayoutInflater.from(activity),
                ((CameraListView) screen).getDetailContainer(), "/tablet/camera", extras);
        ((CameraListView) screen).setDetailView(p.getView());
    }

    @Override
    public boolean isTablet() {
        return true;
    }

    @Override
    public void onRecordSelected(Recording r, boolean requestExtra) {
        // Without requestExtra the recording plays directly; with it a dialog offers play or
        // delete, and delete leads to a second confirmation.
        if (!requestExtra) {
            AppReporter.logUserAction(app, "show_recording", null);
            Bundle extras = new Bundle();
            extras.putString("url_video", r.getVideoUrl());
            extras.putBoolean("use_session", true);
            extras.putBoolean("hvlh_bkb_fsv", true);
            getNavigator().navigate("/video", extras);
        } else {
            recordingDialog = new HomeViewDeleteDialog(activity);
            recordingDialog.setTitle(R.string.activity_name);
            recordingDialog.setViewMessage(R.string.domain_record_play, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppReporter.logUserAction(app, "show_recording", null);
                    recordingDialog.dismiss();
                    Bundle extras = new Bundle();
                    extras.putString("url_video", r.getVideoUrl());
                    extras.putBoolean("use_session", true);
                    extras.putBoolean("hvlh_bkb_fsv", true);
                    getNavigator().navigate("/video", extras);
                }
            });
            recordingDialog.setDeleteButton(R.string.domain_record_delete, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppReporter.logUserAction(app, "delete_recording", null);
                    recordingDialog.dismiss();
                    showDeleteConfirmation(r.recordingId);
                }
            });

            recordingDialog.show();
        }
    }

    private void showDeleteConfirmation(final long recordingId) {
        // The negative button carries the yes label and performs the deletion; the no label sits
        // on the positive button set in createDeleteDialog, which only dismisses.
        deleteDialog.setNegativeButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                removeRecording(recordingId);
            }
        });
        deleteDialog.show();
    }

    private void removeRecording(long recordingId) {
        // remove record
        ((CameraListView) screen).removeRecord(recordingId);

        commandQueue.requestRecordDelete(recordingId, 7, 0,
                this, 1);
    }

    private void refreshRecordings() {
        // Tag 0 routes the answer to the recordings cases of onSuccess and onError.
        commandQueue.requestItems(7, 2, this, 0);
    }

    private void createDeleteDialog() {
        // A new dialog is built on every createTabletView call and replaces the previous one.
        deleteDialog = new SimpleProgressDialog(activity);
        deleteDialog.setTitle(R.string.domain_record_delete_confirm_title);
        deleteDialog.setMessage(R.string.domain_record_delete_confirm_message);
        deleteDialog.setCancelable(false);
        deleteDialog.setPositiveButton(R.string.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
    }
}
