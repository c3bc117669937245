package com.welvelia.android.homescope.command;

import android.app.Application;
import android.text.format.Time;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.SensorDao;
import com.welvelia.android.homescope.listeners.JsonListListener;
import com.welvelia.android.homescope.listeners.ResponseListener;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.SensorValueType;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.model.TimePeriod;
import com.welvelia.android.homescope.command.CustomColorHandler;
import com.welvelia.android.homescope.network.PlugStatusHandler;
import com.welvelia.android.homescope.network.RetryTask;
import com.welvelia.android.homescope.network.SensorListHandler;
import com.welvelia.android.homescope.network.StatusHandler;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.core.task.CancelableTask.RequestListener;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.task.TaskTypes.Lifecycle;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues home-automation requests and keeps the local sensor table in step with the server. Each
 * public method wraps its work in a CancelableTask that runs later on the application task
 * manager, and its result goes to the callback under the given event id.
 */
public class AutomationLoader extends BaseHttpService {

    /** Logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AutomationLoader.class);

    /** Base url */
    public static final String baseUrl = KeyResolver.resolveKey("BU") + KeyResolver.resolveKey("GRAU");


    /**
     * Create an AutomationLoader.
     *
     * @param application application.
     */
    public AutomationLoader(Application application) {
        super(application);
    }

    /**
     * Request to load all saved automations.
     *
     * @param listener       listener.
     * @param delay          delay to execute action.
     * @param eventId        event to fire when success
     * @param successExtras  extra parameters for success event
     * @return the wrapping task
     */
    public Lifecycle fetchAutomations(int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        // The task body runs on the task manager when dequeued, not on the calling thread, so the
        // database is read at that time.
        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws ServiceException {
                List<Device2> automations = loadAllAutomations();
                // An empty table is first offered to dispatchCode(2). Only when that returns false
                // does the task fail with CodedException(-108). Otherwise the empty list is still
                // set as the result and the task succeeds.
                if (automations.isEmpty()) {
                    if (!AutomationLoader.this.dispatchCode(2)) {
                        throw new CodedException(-108);
                    }
                }
                this.result = automations;
                return true;
            }
        };
        // The returned task is the handle the caller uses to cancel a request that has not run
        // yet.
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Request to load history for given device
     *
     * @param deviceId   device identifier
     * @param sensor     type of data to load
     * @param targetDate last date to fetch
     * @param timePeriod period
     * @param eventId    event to fire when success
     * @param successExtras  extra parameters for success event
     * @return the wrapping task
     */
    public Lifecycle fetchEventHistory(int deviceId, SensorValueType sensor, Calendar targetDate, TimePeriod timePeriod,
                                       int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws SfrException {
                String url = buildEventUrl(deviceId, sensor, targetDate, timePeriod);
                AutomationLoader.this.application.getApiService().getSessionState(listener);
                // The history request is posted with no body and no handler, and the raw response
                // becomes the task result.
                result = AutomationLoader.this.postForm(url, null, null);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Request to perform a plug command.
     * @param command    command
     * @param delay      delay to send request
     * @param eventId    event to fire when success
     * @param successExtras  extra parameters for success event
     * @return the wrapping task
     */
    public Lifecycle sendPlugCommandAsync(ShutterCommand command, int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws SfrException {
                sendPlugCommand(command, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Request to load the custom color for given device
     *
     * @param device    target device
     * @param eventId   event to fire when success
     * @param delay     delay to load custom color
     * @param successExtras  extra parameters for success event
     * @return the wrapping task
     */
    public Lifecycle fetchCustomColor(Device device, int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        // The status command is built here on the calling thread, when the request is made, not
        // when the task later runs.
        final ShutterCommand command = ShutterCommand.forStatus(device);

        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws SfrException {
                sendPlugCommand(command, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Push alarm settings
     *
     * @return the wrapping task
     */
    public Lifecycle saveAlarmSettingsAsync(List<Device2> items, int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        // The list is copied at enqueue time, so adding to or removing from the caller's list
        // afterwards does not change what is sent. The elements themselves are shared, not copied.
        // A null list stays null.
        final List<Device2> automations = (items != null) ? new ArrayList<>(items) : null;

        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws SfrException {
                saveAlarmSettings(automations, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Send request to set detector active
     *
     * @param active request active status
     * @return the wrapping task
     */
    public Lifecycle sendSensorsMode(boolean active, int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws SfrException {
                sendSensorsModeRequest(active, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Load all saved automations
     *
     * @return the loaded automations, never null.
     */
    private List<Device2> loadAllAutomations() {
        // Starts empty so that a missing database helper yields an empty list instead of null.
        List<Device2> result = new ArrayList<>();
        DatabaseHelper dbHelper = application.getHomeDatabase();
        if (dbHelper != null) {
            SensorDao sensorDao = new SensorDao(dbHelper);
            result = sensorDao.getAllSensors();
        }
        return result;
    }

    /**
     * Parse json data of plug status and save it.
     *
     * @param in text stream
     * @param requestListener listener
     * @throws ServiceException thrown if failed.
     */
    boolean parseStream(InputStream in, RequestListener requestListener) throws ServiceException {
        AutomationItemListener listener = new AutomationItemListener();
        PlugStatusHandler statusHandler = new PlugStatusHandler(listener);
        // Parsed as UTF-8. Each decoded status goes to a new AutomationItemListener, which writes
        // levels into the database.
        return statusHandler.parseStream(in, "UTF-8", requestListener);
    }

    /**
     * Saves the automation's new name in database.
     *
     * @param device device to update
     * @return <tt>true<tt> if update ok, <tt>false<tt> otherwise.
     */
    private boolean saveAutomationName(Device2 device) {
        boolean result = false;
        DatabaseHelper dbHelper = application.getHomeDatabase();
        if (dbHelper != null) {
            SensorDao sensorDao = new SensorDao(dbHelper);
            // Writes the automation back through renameSensor. The result is false when no
            // database helper is available.
            result = sensorDao.renameSensor(device);
        }
        return result;
    }

    /**
     * Rename a sensor in database.
     *
     * @param deviceMac device mac address
     * @param deviceName new name
     * @return <tt>true<tt> if update ok, <tt>false<tt> otherwise.
     */
    boolean saveSensorName(String deviceMac, String deviceName) {
        boolean result = false;
        DatabaseHelper dbHelper = application.getHomeDatabase();
        if (dbHelper != null) {
            SensorDao sensorDao = new SensorDao(dbHelper);
            result = sensorDao.updateNameByMac(deviceMac, deviceName);
        }
        return result;
    }

    /**
     * Save color in database.
     *
     * @param device target device
     * @return <tt>true<tt> if update ok, <tt>false<tt> otherwise.
     */
    private boolean saveDeviceColor(Device device) {
        boolean result = false;
        DatabaseHelper dbHelper = application.getHomeDatabase();
        if (dbHelper != null) {
            SensorDao sensorDao = new SensorDao(dbHelper);
            result = sensorDao.updateAutomationColor(device);
        }
        return result;
    }

    /**
     * Send plug command and update if success
     *
     * @param command command to perform
     * @param requestListener listener to use
     * @return <tt>true<tt> if update ok, <tt>false<tt> otherwise.
     * @throws ServiceException thrown if failed.
     */
    private boolean sendPlugCommand(final ShutterCommand command, final RequestListener requestListener) throws SfrException {
        // The handler and its listener are created inside execute, so every attempt made by
        // runWithRetry starts with fresh parse state.
        RetryTask task = new RetryTask(application, "ws_home_plugcontrol", requestListener) {
            @Override
            public boolean execute() throws SfrException {
                // prepare handler
                AutomationItemListener listener = new AutomationItemListener();
                PlugStatusHandler statusHandler = new PlugStatusHandler(listener);

                ErrorInfo errorInfo = new ErrorInfo(27);
                String url = command.toCommandString();

                // Sent with no body. Parsed status entries reach AutomationItemListener, which
                // updates levels in the database and posts change 28.
                return AutomationLoader.this.postBytesTracked(url, null, statusHandler, requestListener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    /**
     * Send custom color and parse result.
     *
     * @param device device that provided discovered features
     * @param color new color values
     * @param requestListener listener to the task
     * @return <tt>true<tt> if update ok, <tt>false<tt> otherwise.
     * @throws ServiceException thrown if failed.
     */
    private boolean updateCustomColor(final Device device, final Ambiance color, final RequestListener requestListener) throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_listcustomcolorshue", requestListener) {
            @Override
            public boolean execute() throws ServiceException {
                // prepare handler
                CustomColorHandler colorHandler = new CustomColorHandler();

                // prepare color event url
                String url = null;
                try {
                    // The colour text is URL-encoded before it is embedded in the query string.
                    String enc = URLEncoder.encode(color.getHexColor(), "UTF-8");
                    // Format arguments in order are device id, encoded colour and brightness.
                    url = KeyResolver.resolveKey("BU")
                            + String.format(KeyResolver.resolveKey("HUS"), device.deviceId, enc, color.getBrightness());
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                }

                // execute task
                boolean result = AutomationLoader.this.postBytesTracked(url, null, colorHandler, requestListener, null);
                if (result) {
                    // save ambiance
                    Ambiance localColor = new Ambiance(color);
                    localColor.copyFrom(colorHandler.getResult());
                    device.updateAmbiance(localColor);
                    // The database is written before change 27 is posted, so listeners that reload
                    // from the database see the new colour.
                    saveDeviceColor(device);
                    Notifier.getInstance().postChanged(27);
                }
                return result;
            }
        };
        return task.runWithRetry();
    }

    /**
     * Send decoration update and parse result.
     *
     * @param plug target plug
     * @param requestListener the request listener
     * @return always <tt>true</tt>.
     * @throws ServiceException thrown if failed.
     */
    private boolean sendDeviceSetting(final Device2 plug, final RequestListener requestListener) throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_plugcontrol", requestListener) {
            @Override
            public boolean execute() throws ServiceException {
                // prepare handler
                StatusHandler statusHandler = new StatusHandler();

                // prepare edit event url
                String url = null;
                try {
                    // Login and display name are URL-encoded. The format receives login, device id
                    // and name, in that order.
                    String login = URLEncoder.encode(AutomationLoader.this.application.getSettingsStore().getLogin(), "UTF-8");
                    String name = URLEncoder.encode(plug.getDisplayName(), "UTF-8");

                    url = KeyResolver.resolveKey("BU")
                            + String.format(KeyResolver.resolveKey("SER"), login, plug.deviceId, name);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                }

                // send request to server
                boolean result = AutomationLoader.this.postBytes(url, null, statusHandler, requestListener);
                // The local update happens only when the server accepted the post. execute returns
                // true whatever postBytes returned.
                if (result) {
                    // update database
                    saveAutomationName(plug);
                }
                return true;
            }
        };
        return task.runWithRetry();
    }

    /**
     * Send alarm settings update and parse result.
     *
     * @param items items to update
     * @param requestListener the request listener
     * @return <tt>true</tt> if update ok, <tt>false</tt> if not.
     * @throws ServiceException thrown if failed.
     */
    private boolean saveAlarmSettings(final List<Device2> items, final RequestListener requestListener)
            throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_alarmsettings", requestListener) {
            @Override
            public boolean execute() throws ServiceException {
                // prepare edit event url and params
                ErrorInfo errorInfo = new ErrorInfo(3);
                String params = buildUpdateParams(items);

                return AutomationLoader.this.postBytesTracked(params, null, null, requestListener, errorInfo);
            }
        };
        // Local modes are written only after the server call succeeded, and never for a null list.
        boolean result = task.runWithRetry();
        if (result && items != null) {
            // save modes in database
            DatabaseHelper dbHelper = application.getHomeDatabase();
            if (dbHelper != null) {
                SensorDao sensorDao = new SensorDao(dbHelper);

                // All mode updates go into one transaction, so the table is updated as a unit.
                dbHelper.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        for (Device2 autom : items) {
                            sensorDao.updateCustomMode(autom);
                        }
                    }
                });
            } else {
                // At this point the server already holds the new modes, but they could not be
                // stored locally.
                throw new ServiceException(-3);
            }
        }
        return result;
    }

    /**
     * Send sensor mode change request to server
     *
     * @param enable <tt>true<tt> to enable, <tt>false<tt> to disable.
     * @return <tt>true<tt> if succeeded, <tt>false<tt> otherwise.
     * @throws ServiceException thrown if failed.
     */
    protected boolean sendSensorsModeRequest(boolean enable, final RequestListener requestListener) throws SfrException {
        RetryTask task = new RetryTask(application, "ws_home_mysensors", requestListener) {
            @Override
            public boolean execute() throws ServiceException {
                // prepare handler
                AutomationListListener listener = new AutomationListListener();
                // The settings listener is an inner instance bound to the application's alarm
                // settings manager.
                AlarmSettingsManager.SettingsListener listener2 = AutomationLoader.this.application.getAlarmSettingsManager().new SettingsListener();
                // The sensor list goes to AutomationListListener, which replaces the whole local
                // table. Settings go to the second listener.
                SensorListHandler listHandler = new SensorListHandler(listener, listener2);

                // prepare request
                ErrorInfo errorInfo = new ErrorInfo(2);
                // The flag is sent as 1 for enable and 0 for disable.
                String params = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("SEU"), enable ? 1 : 0);

                return AutomationLoader.this.postBytesTracked(params, null, listHandler, requestListener, errorInfo);
            }
        };
        return task.runWithRetry();
    }

    /**
     * Builds the url updating the modes of the given items.
     *
     * @param items devices to scan
     * @return url to request, or <tt>null</tt> if no mode changed
     */
    private String buildUpdateParams(List<Device2> items) {
        // Modes are compared against what the database holds at the moment the URL is built.
        List<Device2> loadedAutomations = loadAllAutomations();

        // prepare result
        StringBuilder csvResult = new StringBuilder();
        boolean added = false;
        boolean result = false;

        // filter candidates
        for (Device2 candidate: items) {
            // Only USED and NOT_USED items are sent. Any other mode is left out of the list.
            switch (candidate.getMode()) {
                case USED:
                case NOT_USED:
                    // need update
                    if (!result) {
                        for (Device2 savedState : loadedAutomations) {
                            if (savedState.equals(candidate)) {
                                // compare modes
                                result = candidate.getMode() != savedState.getMode();
                                break;
                            }
                        }
                    }

                    // build list of decorations to update
                    if (added) {
                        csvResult.append(",");
                    } else {
                        added = true;
                    }
                    csvResult.append(candidate.deviceId).append(":").append(candidate.getMode().getCode());
                    break;
            }
        }

        // if updated, return list
        String url = null;
        // The result stays null unless at least one item's mode differs from its saved mode, even
        // when the list built above is not empty.
        if (result) {
            url = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("USR"), csvResult.toString());
        }
        return url;
    }

    /**
     * Load all saved automations
     *
     * @return the loaded automations, never null.
     */
    private List<Device2> loadPendingAutomations() {
        List<Device2> result = new ArrayList<>();
        DatabaseHelper dbHelper = application.getHomeDatabase();
        if (dbHelper != null) {
            SensorDao sensorDao = new SensorDao(dbHelper);
            result = sensorDao.getAllSensorDetails();
        }
        return result;
    }

    /**
     * Load all saved comfort sensors
     *
     * @return the loaded automations, never null.
     */
    private List<Station> loadComfortSensors() {
        List<Station> result = new ArrayList<>();
        DatabaseHelper dbHelper = application.getHomeDatabase();
        if (dbHelper != null) {
            SensorDao sensorDao = new SensorDao(dbHelper);
            result = sensorDao.getComfortSensors();
        }
        return result;
    }

    /**
     * Load all saved controllable sensors
     *
     * @return the loaded automations, never null.
     */
    private List<Device> loadControllableSensors() {
        List<Device> result = new ArrayList<>();
        DatabaseHelper dbHelper = application.getHomeDatabase();
        if (dbHelper != null) {
            SensorDao sensorDao = new SensorDao(dbHelper);
            result = sensorDao.getControllableAutomationSensors();
        }
        return result;
    }

    /**
     * Find automation by identifier
     *
     * @param deviceId target device identifier
     * @return found sensor or <tt>null</tt> if not found
     */
    private Device2 findAutomation(int deviceId) {
        // find in base
        DatabaseHelper dbHelper = application.getHomeDatabase();
        if (dbHelper == null) {
            return null;
        }
        SensorDao sensorDao = new SensorDao(dbHelper);
        return sensorDao.getSensor(deviceId);
    }

    private String buildEventUrl(int deviceId, SensorValueType sensor, Calendar targetDate, TimePeriod timePeriod) {
        // This local baseUrl shadows the static field. The static field supplies the prefix and
        // the local one the query format.
        String baseUrl = KeyResolver.resolveKey("GRAQ");
        String session = application.getApiService().getSessionId();
        // Format arguments in order are formatted date, device id, period label, sensor API name
        // and session token.
        return AutomationLoader.baseUrl + "?" + String.format(baseUrl, formatDate(targetDate), deviceId, timePeriod.getLabel(), sensor.getApiName(), session);
    }

    /**
     * Format target date to give to api
     */
    private static String formatDate(Calendar targetDate) {
        // A Time built with no argument uses the default time zone, so the day written depends on
        // the device's zone setting.
        Time timeConverter = new Time();
        timeConverter.set(targetDate.getTimeInMillis());
        // strftime pattern giving two-digit day, two-digit month and four-digit year, separated by
        // slashes.
        return timeConverter.format("%d/%m/%Y");
    }

    /**
     * Load an automation from local storage by identifier
     *
     * @param deviceId target device identifier
     * @param delay    time period to execute action
     * @param eventId  message to dispatch
     * @param successExtras  extra parameters for success event
     */
    public void loadAutomationById(int deviceId, int delay, int eventId, ResponseCallback callback, Object... successExtras) {
        // Only looks up the automation in the database. Nothing is deleted and no task is
        // returned, so the caller cannot cancel it.
        CancelableTask task = new CancelableTask(callback, successExtras) {
            @Override
            public boolean execute() throws ServiceException {
                Device2 sensor = findAutomation(deviceId);
                // A missing automation is offered to dispatchCode(2). Only if that returns false
                // does the task fail with -108.
                if (sensor == null && !AutomationLoader.this.dispatchCode(2)) {
                    throw new CodedException(-108);
                }
                result = sensor;
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
    }

    /**
     * Send color push request
     *
     * @param device device to update
     * @param color new color
     * @param delay delay of request
     * @param eventId  message to dispatch
     * @param successExtras  extra parameters for success event
     */
    public void pushCustomColor(final Device device, final Ambiance color, int delay, int eventId, ResponseCallback callback, Object... successExtras) {
        CancelableTask task = new CancelableTask(callback, successExtras) {
            @Override
            public boolean execute() throws SfrException {
                updateCustomColor(device, color, listener);
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
    }

    /**
     * Send device name update request
     *
     * @param device device to update
     * @param delay delay of request
     * @param successExtras  extra parameters for success event
     */
    public void sendAutomationNameAsync(final Device2 device, int delay, ResponseCallback callback, Object... successExtras) {
        CancelableTask task = new CancelableTask(callback, successExtras) {
            @Override
            public boolean execute() throws SfrException {
                // No request listener is passed to the setting request.
                sendDeviceSetting(device, null);
                return true;
            }
        };
        // This request is always queued with event id 1.
        application.getTaskScheduler().schedule(task, delay, 1);
    }

    /**
     * Fetch automation list from server and parse it
     *
     * @param delay     delay of request
     * @param eventId   event to register
     * @param listener  the listener to use
     * @param successExtras  extra parameters for success event
     */
    public Lifecycle fetchAutomationList(int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws ServiceException {
                // Reads getAllSensorDetails from the database. No network request is made here.
                List<Device2> automations = loadPendingAutomations();
                if (automations.isEmpty()) {
                    if (!AutomationLoader.this.dispatchCode(2)) {
                        throw new CodedException(-108);
                    }
                }
                this.result = automations;
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Load the comfort sensor list from the database
     *
     * @param delay     delay of request
     * @param eventId   event to register
     * @param listener  the listener to use
     * @param successExtras  extra parameters for success event
     */
    public Lifecycle fetchComfortSensorList(int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws ServiceException {
                List<Station> automations = loadComfortSensors();
                if (automations.isEmpty()) {
                    if (!AutomationLoader.this.dispatchCode(2)) {
                        throw new CodedException(-108);
                    }
                }
                this.result = automations;
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Load the controllable sensor list from the database
     *
     * @param delay     delay of request
     * @param eventId   event to register
     * @param listener  the listener to use
     * @param successExtras  extra parameters for success event
     */
    public Lifecycle fetchControllableSensorList(int delay, int eventId, ResponseCallback listener, Object... successExtras) {
        CancelableTask task = new CancelableTask(listener, successExtras) {
            @Override
            public boolean execute() throws ServiceException {
                List<Device> automations = loadControllableSensors();
                if (automations.isEmpty()) {
                    if (!AutomationLoader.this.dispatchCode(2)) {
                        throw new CodedException(-108);
                    }
                }
                this.result = automations;
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, delay, eventId);
        return task;
    }

    /**
     * Automation items result listener.
     */
    public class AutomationItemListener implements ResponseListener {
        @Override
        public void handleResponse(JSONObject data, ShutterCommand.Action action) throws ServiceException {
            // Integer.MIN_VALUE marks an absent key. A key present with exactly that value is also
            // treated as absent.
            long autoLevel = data.optLong("aulev", Integer.MIN_VALUE);
            long changedRegister = data.optLong("auono", Integer.MIN_VALUE);

            // Either key alone is enough to trigger the local level update.
            boolean hasData = autoLevel != Integer.MIN_VALUE || changedRegister != Integer.MIN_VALUE;
            if (hasData) {
                // auto level might be changed, update local data
                DatabaseHelper dbHelper = application.getHomeDatabase();
                if (dbHelper != null) {
                    SensorDao sensorDao = new SensorDao(dbHelper);

                    dbHelper.runInTransaction(new Runnable() {
                        @Override
                        public void run() {
                            sensorDao.updateAutomationLevelFromJson(data);
                        }
                    });

                    // fire change
                    try {
                        // A missing "sid" only skips the notification. The database has already
                        // been updated by then.
                        int deviceId = data.getInt("sid");
                        Notifier.getInstance().postChanged(28, Integer.toString(deviceId), action.name());
                    } catch (JSONException e) {
                        // ignore
                    }
                } else {
                    // Level data that cannot be stored because there is no database helper is
                    // reported as ServiceException(-3).
                    throw new ServiceException(-3);
                }
            }

        }
    }

    /**
     * Listener handling list entries.
     */
    public class AutomationListListener implements JsonListListener {
        @Override
        public void onListLoaded(List<JSONObject> data) throws ServiceException {
            // A null list leaves the table untouched, but an empty list clears it.
            if (data != null) {
                DatabaseHelper dbHelper = application.getHomeDatabase();
                if (dbHelper != null) {
                    // init query
                    SensorDao helper = new SensorDao(dbHelper);

                    // clean database
                    dbHelper.runInTransaction(new Runnable() {
                        @Override
                        public void run() {
                            helper.clearAll();

                            // insert result
                            for (JSONObject row: data) {
                                helper.saveSensor(row);
                            }
                        }
                    });

                    // request custom colors
                    for (JSONObject row: data) {
                        // && binds tighter than ||, so a row matches when "aulev" is present and
                        // -1, or "auono" is present and -1.
                        boolean found = row.has("aulev") && row.optInt("aulev") == -1
                                || row.has("auono") && row.optInt("auono") == -1;
                        if (found) {
                            Device device = Device.fromJson(row);
                            // Runs after the commit, so the saved rows already exist. Each fetch
                            // uses a delay of 1, event 0 and no callback.
                            fetchCustomColor(device, 1, 0, null);
                        }
                    }
                } else {
                    throw new ServiceException(-3);
                }
            }
        }
    }

}
