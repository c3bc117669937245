/*
 * Sends commands to home cameras over HTTP and keeps a local camera cache and an in-memory voice
 * list. Each public enqueue method wraps one operation in a CancelableTask and schedules it on the
 * application's task scheduler with a network id and a third integer. It returns the task as a
 * lifecycle handle. Most operations go through a protected send or fetch method that runs a single
 * HTTP request inside a RetryTask, with the URL built by buildRequestUrl. Response handlers pass
 * parsed values into small holder objects or listener callbacks. The camera-list refresh rewrites
 * the database cache in one transaction and replaces the voice list under that list's own monitor.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;
import android.graphics.Bitmap;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.database.CameraDao;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.listeners.JsonListListener;
import com.welvelia.android.homescope.listeners.MessageListener;
import com.welvelia.android.homescope.listeners.StateListener;
import com.welvelia.android.homescope.listeners.ZoneListListener;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.model.Voice;
import com.welvelia.android.homescope.network.CameraListHandler;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.network.LightsXmlHandler;
import com.welvelia.android.homescope.network.Mp4StreamParser;
import com.welvelia.android.homescope.network.RecordStatusTask;
import com.welvelia.android.homescope.network.RetryTask;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.task.TaskTypes;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asynchronous command service for home scope
 */
public class HomescopeCommandService extends BaseHttpService {
    /**
     * Logger instance.
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HomescopeCommandService.class);

    /**
     * Guarded by its own monitor. It is only replaced by DeviceListCallback and only read through
     * getVoices.
     */
    private final ArrayList<Voice> voices = new ArrayList<>();

    public HomescopeCommandService(Application application) {
        super(application);
    }

    /**
     * Returns null without querying when the application has no home database; otherwise the
     * result is whatever CameraDao.getById returns for the id. Used only by enqueueLoadById.
     */
    private Camera2 loadDeviceById(int deviceId) {
        DatabaseHelper databaseHelper = application.getHomeDatabase();

        if (databaseHelper == null) {
            return null;
        }

        return new CameraDao(databaseHelper).getById(deviceId);
    }

    /**
     * Same pattern as loadDeviceById but keyed by MAC address through CameraDao.getByMac; a
     * missing database gives null, so callers cannot tell it apart from an unknown key by the
     * return value alone.
     */
    private Camera2 loadDeviceByKey(String macAddress) {
        DatabaseHelper databaseHelper = application.getHomeDatabase();

        if (databaseHelper == null) {
            return null;
        }

        return new CameraDao(databaseHelper).getByMac(macAddress);
    }

    /**
     * The URL is the resolved "BU" key, then the resolved "UCC" key, then whatever the command
     * appends to the shared builder. An UnsupportedEncodingException from either step is rethrown
     * as SfrException code -3, so callers only have to handle SfrException.
     */
    private String buildRequestUrl(CameraCommand command) throws SfrException {
        try {
            StringBuilder builder = new StringBuilder(KeyResolver.resolveKey("BU"));
            builder.append(KeyResolver.resolveKey("UCC"));
            return command.buildUrl(builder).toString();
        } catch (UnsupportedEncodingException e) {
            throw new SfrException(-3, e);
        }
    }

    /**
     * True only when the camera is a legacy model and the TS stream setting is enabled;
     * enqueueSmartRequest uses this to pick the TS URL over the FLV one.
     */
    private boolean isDeviceOn(Camera2 device) {
        return device.isLegacyModel() && application.getSettingsStore().isTsStreamActivated();
    }

    /**
     * Uses SnapshotTask rather than a plain RetryTask because the anonymous task needs a field to
     * carry the loaded bitmap out of execute. The method returns that bitmap only when
     * runWithRetry reports success.
     */
    protected Bitmap fetchSnapshot(final Camera2 camera, final int stream, CancelableTask.RequestListener listener)
            throws SfrException {
        SnapshotTask snapshotTask = new SnapshotTask(application, "ws_home_snapshot", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(13);

                // Build url
                String url = buildRequestUrl(CameraCommand.newSnapshotRequest(camera, stream));

                // Fetch snapshot
                snapshot = application.getImageLoader().loadBitmapSimple(url);

                notifyError(application, errorInfo);
                return true;
            }
        };

        // When runWithRetry returns false, any bitmap stored by an earlier attempt is dropped and
        // null is returned.
        return snapshotTask.runWithRetry() ? snapshotTask.snapshot : null;
    }

    /**
     * Schedules a server refresh of the camera list. execute sets no result and discards
     * fetchCameraList's boolean. The refreshed data reaches the rest of the app through the
     * database cache and the voice list that the list handler's callbacks fill.
     */
    public TaskTypes.Lifecycle enqueueFetchCameraList(int network, int timeout, ResponseCallback callback, Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                fetchCameraList(listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, network, timeout);
        return task;
    }

    /**
     * The send outcome becomes the task result while execute still returns true, so a failed move
     * or zoom reaches the callback as result false, not as a failed execute.
     */
    public TaskTypes.Lifecycle enqueueCommand(final CameraCommand command, int network, ResponseCallback callback,
                                              Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                result = sendMoveCommand(command, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    /**
     * The task result is the lights flag returned by sendLightsCommand, not whether the request
     * succeeded.
     */
    public TaskTypes.Lifecycle enqueueLights(final Camera2 device, int network,
                                                    ResponseCallback callback, Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                result = sendLightsCommand(device, listener);
                return true;
            }
        };

        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    /**
     * Unlike enqueueCommand, execute returns the send outcome directly and sets no result, so a
     * failed upload is reported through execute's return value.
     */
    public TaskTypes.Lifecycle enqueuePlaySound(final Camera2 device, final String filePath, int network,
                                                           ResponseCallback callback, Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                return sendPlaySoundCommand(device, filePath, listener);
            }
        };

        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    /**
     * Same shape as enqueuePlaySound: the TTS send outcome is execute's return value and no result
     * is set.
     */
    public TaskTypes.Lifecycle enqueueTts(final Camera2 device, final String text, final Voice voice, int network,
                                          ResponseCallback callback, Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                return sendTtsCommand(device, text, voice, listener);
            }
        };

        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    public TaskTypes.Lifecycle enqueueSnapshot(final Camera2 camera, final boolean save, final int stream, int network,
                                             ResponseCallback callback, Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                if (save) {
                    // The callback result type depends on save: a Boolean send outcome when saving,
                    // or a Bitmap (null on failure) when fetching.
                    result = sendSnapshotCommand(camera, stream, listener);
                } else {
                    result = fetchSnapshot(camera, stream, listener);
                }
                return true;
            }
        };

        // This is the only scheduling call whose third argument depends on a parameter: 1 when
        // saving and 0 when fetching a bitmap.
        application.getTaskScheduler().schedule(task, network, save ? 1 : 0);
        return task;

    }

    /**
     * macAddress is the key for the lookup.
     */
    public TaskTypes.Lifecycle enqueueLoadByKey(String macAddress, int queue, int timeout, ResponseCallback callback,
                                                Object... tags) {
        // Only reads the local cache; no network request is made, and the result is the cached
        // camera or null.
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                result = loadDeviceByKey(macAddress);
                if (result != null) {
                }
                return true;
            }
        };

        application.getTaskScheduler().schedule(task, queue, timeout);
        return task;
    }

    /**
     * Builds a TS stream URL locally with no request sent. With a session id of "abc", the command
     * receives the parameter "sessionID=abc".
     */
    protected String buildSessionRequest(Camera2 device) throws SfrException {
        String param = "sessionID=" + application.getApiService().getSessionId();
        return buildRequestUrl(CameraCommand.newTsRequest(device, param));
    }

    /**
     * Copies the list while holding its monitor, so callers can iterate the copy while
     * DeviceListCallback swaps the contents. The copy is empty until a camera list has been
     * received.
     */
    public List<Voice> getVoices() {
        ArrayList<Voice> result = new ArrayList<>();
        synchronized (voices) {
            result.addAll(voices);
            return result;
        }
    }

    /**
     * A command with mode 6 is tracked under the "ws_home_zoom" retry type, and any other mode
     * under "ws_home_move". In both cases the same URL is posted with no body and no response
     * handler.
     */
    protected boolean sendMoveCommand(final CameraCommand command, CancelableTask.RequestListener listener) throws SfrException {
        RetryTask task = new RetryTask(application, command.getMode() == 6
                ? "ws_home_zoom" : "ws_home_move", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(10);
                String url = buildRequestUrl(command);
                return postBytesTracked(url, null, null, listener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    protected boolean sendLightsCommand(final Camera2 camera, CancelableTask.RequestListener listener)
            throws SfrException {
        // The holder starts as true, and LightsXmlHandler can overwrite it through onStateChanged
        // while the response is parsed.
        final FlagHolder stateHolder = new FlagHolder();
        RetryTask task = new RetryTask(application, "ws_home_lights", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(11);
                String url = buildRequestUrl(CameraCommand.newLightsRequest(camera));
                return postBytesTracked(url, null, new LightsXmlHandler(stateHolder), listener, errorInfo);
            }
        };
        // The camera object and its cached row change only after a successful send and only when a
        // database exists. Without a database, neither one is touched.
        if (task.runWithRetry()) {
            DatabaseHelper databaseHelper = application.getHomeDatabase();
            if (databaseHelper != null) {
                camera.setLocked(stateHolder.getFlag());
                // The same flag is written to the in-memory camera through setLocked and to the
                // cache through setFlag under id 3, so the two stay in step.
                new CameraDao(databaseHelper).setFlag(camera.cameraId, 3,
                        stateHolder.getFlag());
            }
        }
        // The flag is returned whether or not the send succeeded. After a failure it is whatever
        // the handler last set, or the initial true if nothing was parsed.
        return stateHolder.getFlag();
    }

    protected boolean sendTtsCommand(final Camera2 device, final String text, final Voice tts,
                                     CancelableTask.RequestListener listener) throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_tts", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(20);
                String url = buildRequestUrl(CameraCommand.newTtsRequest(device, text, tts));
                return postBytesTracked(url, null, null, listener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    protected boolean sendPlaySoundCommand(final Camera2 device, final String filePath,
                                           CancelableTask.RequestListener listener) throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_playsound", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(20);
                String directUrl = buildRequestUrl(CameraCommand.newPlaySoundRequest(device));
                File file = new File(filePath);
                // A new File is made on each attempt from the same path, and the whole file is
                // uploaded again on every retry.
                return uploadFile(directUrl, file, null, listener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    protected boolean fetchCameraList(CancelableTask.RequestListener listener) throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_mycams", listener) {
            @Override
            public boolean execute() throws SfrException {
                // A new handler and new callbacks are built on every attempt, so each retry parses
                // into fresh listeners.
                CameraListHandler handler;
                StateFlags state = application.getApiService().getHomeData();
                CacheWriteCallback cacheWriteCallback = new CacheWriteCallback();
                DeviceListCallback deviceListCallback = new DeviceListCallback();
                // For a homescope account, the handler also feeds session settings to the session store.
                if (state.isHomescopeAccount()) {
                    // Add session store listener
                    AlarmSettingsManager.SettingsListener settingsListener
                            = application.getAlarmSettingsManager().new SettingsListener();
                    handler = new CameraListHandler(cacheWriteCallback, deviceListCallback, settingsListener);
                } else {
                    handler = new CameraListHandler(cacheWriteCallback, deviceListCallback, null);
                }

                ErrorInfo errorInfo = new ErrorInfo(19);
                // The URL is the two resolved keys joined directly, not built through
                // buildRequestUrl. No command part is appended, and there is no -3 wrapping for
                // this URL.
                String url = KeyResolver.resolveKey("BU") + KeyResolver.resolveKey("UCA");
                return postBytesTracked(url, null, handler, listener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    public TaskTypes.Lifecycle enqueueListDevices(int network, int timeout, ResponseCallback callback, Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                // loadDevicesFromCache returns an empty list rather than null when no database
                // exists, so isEmpty is safe here.
                List<Camera2> list = loadDevicesFromCache();
                // An empty cache gives a null result when dispatchCode(19) returns false and an
                // empty list when it returns true. A non-empty list is returned as is, and
                // dispatchCode is not called.
                if (list.isEmpty() && !dispatchCode(19)) {
                    result = null;
                } else {
                    result = list;
                }
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, network, timeout);
        return task;
    }

    public TaskTypes.Lifecycle enqueueCamSettings(final CameraCommand command, int network, ResponseCallback callback,
                                           Object... tags) {
        // execute returns the send outcome directly, so a failed settings change is seen as a
        // failed execute. The local cache is updated inside sendCamSettingsCommand.
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                return sendCamSettingsCommand(command, listener);
            }
        };

        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    public TaskTypes.Lifecycle enqueuePan(final Camera2 device, int network, ResponseCallback callback,
                                                  Object... tags) {
        // The result is the pan URL after a successful request, or null when runWithRetry fails.
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                result = sendPanCommand(device, listener);
                return true;
            }
        };

        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    /**
     * FLV counterpart of buildSessionRequest: same session parameter, but passed to newFlvRequest
     * instead of newTsRequest.
     */
    protected String buildEncodedSessionRequest(Camera2 device) throws SfrException {
        String param = "sessionID=" + application.getApiService().getSessionId();
        return buildRequestUrl(CameraCommand.newFlvRequest(device, param));
    }

    protected String sendPanCommand(final Camera2 camera, CancelableTask.RequestListener listener) throws SfrException {
        // The URL is built once, outside the retry loop, so every attempt reuses it and an
        // encoding failure throws before any attempt starts.
        final String url = buildRequestUrl(CameraCommand.newPanRequest(camera));
        RetryTask task = new RetryTask(application, "ws_home_pan", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(14);
                // The loaded bitmap is discarded; issuing the GET is what sends the pan command.
                application.getImageLoader().loadBitmapSimple(url);
                notifyError(application, errorInfo);
                return true;
            }
        };

        return task.runWithRetry() ? url : null;
    }

    /**
     * Gives an empty mutable list, never null, when no database is available; with a database the
     * list comes from CameraDao.getAll.
     */
    protected List<Camera2> loadDevicesFromCache() {
        DatabaseHelper databaseHelper = application.getHomeDatabase();
        if (databaseHelper == null) {
            return new ArrayList<>();
        }
        return new CameraDao(databaseHelper).getAll();
    }

    protected boolean sendCamSettingsCommand(final CameraCommand command, CancelableTask.RequestListener listener)
            throws SfrException {
        // Send request
        RetryTask task = new RetryTask(application, "ws_home_camsettings", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(12);
                String url = buildRequestUrl(command);
                return postBytesTracked(url, null, null, listener, errorInfo);
            }
        };
        // The cache is updated only after the request succeeds, so a failed send leaves the stored
        // camera unchanged.
        boolean sent = task.runWithRetry();
        if (sent) {
            Camera2 device = command.getCamera();
            if (device != null) {
                // Update db
                DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper == null) {
                    // A missing database after a successful send still throws -3, so the callback
                    // sees an error even though the camera got the command.
                    throw new SfrException(-3);
                }
                new CameraDao(databaseHelper).updateCamera(device);
                // Runs after updateCamera, so if the database update throws, the sensor name is
                // not saved either. The name is keyed by the camera's MAC address.
                application.getAutomationLoader().saveSensorName(device.getMacAddress(), device.getTitle());
            }
        }
        return sent;
    }

    protected boolean sendSnapshotCommand(final Camera2 camera, final int stream, CancelableTask.RequestListener listener)
            throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_snapshot", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(13);

                // Build url
                String url = buildRequestUrl(CameraCommand.newSnapshotRequest(camera, stream));

                // Request snapshot
                ((SnapshotSaver) application.getImageLoader()).saveImage(url);
                notifyError(application, errorInfo);
                return true;
            }
        };
        return task.runWithRetry();
    }

    public TaskTypes.Lifecycle enqueueLoadById(int deviceId, int network, ResponseCallback callback, Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                result = loadDeviceById(deviceId);
                return true;
            }
        };
        // Scheduled with 2 as the third argument, unlike enqueueLoadByKey, which passes its
        // caller's value through.
        application.getTaskScheduler().schedule(task, network, 2);
        return task;
    }

    public TaskTypes.Lifecycle enqueueSmartRequest(final Camera2 camera, int network, ResponseCallback callback,
                                                   Object... tags) {
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                boolean imx;
                // A null camera ends execute with false before any URL is built, and no result is
                // set.
                if (camera == null) {
                    return false;
                }
                // RC8061 models get an MP4 URL from the camera; all other models get a locally
                // built URL, TS when isDeviceOn holds and FLV otherwise. The result is always a
                // String, which may be null on the MP4 path.
                if (imx = camera.isRc8061Model()) {
                    result = sendMp4Command(camera, listener);
                } else {
                    imx = isDeviceOn(camera);
                    if (imx) {
                        result = buildSessionRequest(camera);
                    } else {
                        result = buildEncodedSessionRequest(camera);
                    }
                }
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    protected String sendMp4Command(final Camera2 camera, CancelableTask.RequestListener listener) throws SfrException {
        // Mp4StreamParser passes the stream URL into this holder through onMessage; the holder
        // stays null if nothing is parsed.
        final StringHolder mp4Holder = new StringHolder();
        RetryTask task = new RetryTask(application, "ws_home_mp4", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(15);
                String url = buildRequestUrl(CameraCommand.newMp4Request(camera));
                // Only the POST is inside the try. A -3 from buildRequestUrl passes unchanged,
                // while any SfrException raised by the request is replaced with
                // HomeCommandException code -137.
                try {
                    return postBytesTracked(url, null, new Mp4StreamParser(mp4Holder), listener,
                            errorInfo);
                } catch (SfrException e) {
                    throw new HomeCommandException(-137);
                }
            }
        };
        // The boolean from runWithRetry is not used. The return value is whatever the parser last
        // delivered, or null.
        task.runWithRetry();
        return mp4Holder.getValue();

    }

    public TaskTypes.Lifecycle enqueueStopMp4(final Camera2 camera, int network, ResponseCallback callback,
                                              Object... tags) {
        // execute returns the stop outcome directly and no result is set.
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                return sendStopMp4Command(camera, listener);
            }
        };
        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    protected boolean sendStopMp4Command(final Camera2 camera, CancelableTask.RequestListener listener)
            throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_stopmp4", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(16);
                String url = buildRequestUrl(CameraCommand.newStopMp4Request(camera));
                return postBytesTracked(url, null, null, listener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    public TaskTypes.Lifecycle enqueueRecord(final Camera2 camera, int network, ResponseCallback callback,
                                             Object... tags) {
        // Same shape as enqueueStopMp4: the record send outcome is execute's return value.
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                return sendRecordCommand(camera, listener);
            }
        };
        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    protected boolean sendRecordCommand(final Camera2 camera, CancelableTask.RequestListener listener) throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_record", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(17);
                String url = buildRequestUrl(CameraCommand.newRecordRequest(camera));
                return postBytesTracked(url, null, null, listener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    public TaskTypes.Lifecycle enqueueStopRecord(final Camera2 camera, int network, ResponseCallback callback,
                                                 Object... tags) {
        // execute returns the outcome of sendStopRecordCommand directly and sets no result.
        CancelableTask task = new CancelableTask(callback, tags) {
            @Override
            public boolean execute() throws SfrException {
                return sendStopRecordCommand(camera, listener);
            }
        };
        application.getTaskScheduler().schedule(task, network, 1);
        return task;
    }

    protected boolean sendStopRecordCommand(final Camera2 camera, CancelableTask.RequestListener listener) throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_stoprecord", listener) {
            @Override
            public boolean execute() throws SfrException {
                ErrorInfo errorInfo = new ErrorInfo(18);
                String url = buildRequestUrl(CameraCommand.newStopRecordRequest(camera));
                // A new RecordStatusTask is made for each attempt and acts as the response
                // handler. Nothing here reads what it parses.
                RecordStatusTask recordStatusTask = new RecordStatusTask();
                return postBytesTracked(url, null, recordStatusTask, listener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    /**
     * A RetryTask with a public bitmap slot, so an anonymous subclass can hand its loaded image
     * back to the method that ran it. The slot starts null.
     */
    protected static abstract class SnapshotTask extends RetryTask {
        public Bitmap snapshot = null;

        public SnapshotTask(HomescopeApplication application, String retryTypeString, CancelableTask.RequestListener listener) {
            super(application, retryTypeString, listener);
        }
    }

    /**
     * Keeps only the most recent message: several onMessage calls leave the last one, and the
     * value stays null until one arrives.
     */
    protected class StringHolder implements MessageListener {
        private String value = null;

        public String getValue() {
            return value;
        }

        @Override
        public void onMessage(String message) {
            this.value = message;
        }
    }

    protected class FlagHolder implements StateListener {
        /**
         * Starts as true, so a holder that receives no state callback reports true.
         */
        private boolean flag = true;

        @Override
        public void onStateChanged(boolean state) {
            this.flag = state;
        }

        public boolean getFlag() {
            return flag;
        }
    }

    public class CacheWriteCallback implements JsonListListener {
        @Override
        public void onListLoaded(List<JSONObject> result) throws ServiceException {
            // A null list is ignored, but a non-null list with no database throws ServiceException
            // -3 before anything is deleted.
            if (result != null) {
                DatabaseHelper databaseHelper = application.getHomeDatabase();
                if (databaseHelper == null) {
                    throw new ServiceException(-3);
                }
                CameraDao dao = new CameraDao(databaseHelper);

                // Clearing and re-saving run inside one transaction, so readers never see a
                // half-rebuilt cache. If a save throws, the transaction is ended and rolled back.
                // A null list leaves the cache untouched, while an empty list deletes every cached
                // camera.
                databaseHelper.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        dao.deleteAll();

                        for (JSONObject camera : result) {
                            dao.save(camera);
                        }
                    }
                });
            }
        }
    }

    /**
     * Handed to CameraListHandler; it replaces the in-memory voice list.
     */
    public class DeviceListCallback implements ZoneListListener {
        @Override
        public void onZonesReceived(List<Voice> devices) {
            // Clear and addAll happen under the same lock as getVoices, so a reader never sees a
            // partly replaced list.
            synchronized (HomescopeCommandService.this.voices) {
                HomescopeCommandService.this.voices.clear();
                // A null list would make addAll throw NullPointerException after clear, which
                // would leave the voice list empty.
                HomescopeCommandService.this.voices.addAll(devices);
            }
        }
    }
}
