/*
 * Keeps a local cache of the alarm and alert settings and sends one change at a time to the server
 * over HTTP. A caller passes an AlertConfig to submitRequest, which schedules a task that chooses
 * the alarm-mode path or the general settings path by request type. Both paths run a RetryTask
 * that builds the request text with buildRequestMessage and posts it. On success the task copies
 * the request fields into the cache and posts change notification 3. buildRequestMessage compares
 * the request against a snapshot of that cache, so the diff is only right while the cache matches
 * server state. Every read or write of the cache locks on currentSettings, including the wholesale
 * refresh done by SettingsListener.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;
import android.text.TextUtils;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.listeners.SensorListener;
import com.welvelia.android.homescope.listeners.SwitchStateListener;
import com.welvelia.android.homescope.listeners.SwitchStateListener.SwitchState;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.network.AlarmHandler;
import com.welvelia.android.homescope.network.ErrorTask;
import com.welvelia.android.homescope.network.RetryTask;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.task.TaskTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class AlarmSettingsManager extends BaseHttpService {

    private static final Logger LOG = LoggerFactory.getLogger(AlarmSettingsManager.class);

    /**
     * Settings as last known to the server. The object is also the lock for all access to itself,
     * so it must stay final and never be replaced.
     */
    private final AlertConfig currentSettings = new AlertConfig();

    public AlarmSettingsManager(final Application app) {

        super(app);
    }

    /**
     * Returns the request text for the one field group named by the request type. Returns null
     * when that group equals the cached value, when the type has no case, or when URL encoding
     * throws. The text is the resolved key "BU" followed by a resolved template. In most cases the
     * account type chooses between the Homescope and the regular template key. Example: a
     * PLANNING_REQUEST with planning true against a cached false formats the template with the
     * lower-cased ToggleState.ON text.
     */
    private String buildRequestMessage(final AlertConfig current) {

        // The request to send, stays null when nothing changed
        String message = null;

        // Snapshot taken under the cache lock, so every comparison below sees one consistent state
        // even if the listener updates the cache meanwhile.
        final AlertConfig settings = getSettingsCopy();
        // Only the account type is read from this object, to pick between template keys.
        final StateFlags stateFlags = application.getApiService().getHomeData();

        final AlertConfig.RequestType requestType = current.getRequestType();
        // Shared by the field cases, each of which starts from an empty builder because only one
        // case runs per call.
        final StringBuilder messageBuilder = new StringBuilder();
        switch (requestType) {
            case PLANNING_REQUEST:
                // Check if anything changed
                if (current.isPlanning() != settings.isPlanning()) {
                    message = KeyResolver.resolveKey("BU") +
                            String.format(KeyResolver.resolveKey(stateFlags.isHomescopeAccount() ? "UPHR" : "UPR"),
                                    current.isPlanning() ? AlertConfig.ToggleState.ON.toString().toLowerCase(Locale.US) : AlertConfig.ToggleState.OFF.toString().toLowerCase(Locale.US));
                }
                break;
            case PLANNING_REQUEST_FROM_ALARM_MODE:
                // Check if anything changed
                if (current.isPlanning() != settings.isPlanning()) {
                    // As in the planning case, but the template also takes the lower-cased alarm
                    // mode as a second argument.
                    message = KeyResolver.resolveKey("BU") +
                            String.format(KeyResolver.resolveKey(stateFlags.isHomescopeAccount() ? "UPHRD" : "UPRD"),
                                    current.isPlanning() ? AlertConfig.ToggleState.ON.toString().toLowerCase(Locale.US) : AlertConfig.ToggleState.OFF.toString().toLowerCase(Locale.US),
                                    current.getAlarmMode().toString().toLowerCase(Locale.US));
                }
                break;

            case MSISDN1_REQUEST:
                // Check if anything changed
                if (!TextUtils.equals(current.getMsisdn1(), settings.getMsisdn1())) {
                    // The new value is URL-encoded as UTF-8 and appended as a query parameter
                    // after the resolved template. If encoding throws, message stays null and the
                    // caller posts that null.
                    try {
                        messageBuilder.append(KeyResolver.resolveKey("BU"));
                        messageBuilder.append(KeyResolver.resolveKey(stateFlags.isHomescopeAccount() ? "UAHRS" : "UARS"));
                        messageBuilder.append("alert_msisdn=").append(URLEncoder.encode(current.getMsisdn1(), "UTF-8"));
                        message = messageBuilder.toString();
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
                break;

            case MSISDN2_REQUEST:
                // Check if anything changed
                if (!TextUtils.equals(current.getMsisdn2(), settings.getMsisdn2())) {
                    try {
                        messageBuilder.append(KeyResolver.resolveKey("BU"));
                        // This case uses the regular template key whatever the account type,
                        // unlike the MSISDN1 and email cases.
                        messageBuilder.append(KeyResolver.resolveKey("UARS"));
                        messageBuilder.append("alert_msisdn2=").append(URLEncoder.encode(current.getMsisdn2(), "UTF-8"));
                        message = messageBuilder.toString();
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
                break;

            case MSISDN1_TYPE_REQUEST:
                // Check if anything changed
                if (current.getMsisdn1Type() != settings.getMsisdn1Type()) {
                    messageBuilder.append(KeyResolver.resolveKey("BU"));
                    messageBuilder.append(KeyResolver.resolveKey("UARS"));
                    // The type goes in through its string form, without URL encoding.
                    messageBuilder.append("alert_msisdn_type=").append(current.getMsisdn1Type());
                    message = messageBuilder.toString();
                }
                break;

            case MSISDN2_TYPE_REQUEST:
                // Check if anything changed
                if (current.getMsisdn2Type() != settings.getMsisdn2Type()) {
                    messageBuilder.append(KeyResolver.resolveKey("BU"));
                    messageBuilder.append(KeyResolver.resolveKey("UARS"));
                    messageBuilder.append("alert_msisdn2_type=").append(current.getMsisdn2Type());
                    message = messageBuilder.toString();
                }
                break;

            case EMAIL1_REQUEST:
                // Check if anything changed
                if (!TextUtils.equals(current.getEmail1(), settings.getEmail1())) {
                    try {
                        messageBuilder.append(KeyResolver.resolveKey("BU"));
                        messageBuilder.append(KeyResolver.resolveKey(stateFlags.isHomescopeAccount() ? "UAHRS" : "UARS"));
                        messageBuilder.append("alert_email=").append(URLEncoder.encode(current.getEmail1(), "UTF-8"));
                        message = messageBuilder.toString();
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
                break;

            case EMAIL2_REQUEST:
                // Check if anything changed
                if (!TextUtils.equals(current.getEmail2(), settings.getEmail2())) {
                    try {
                        messageBuilder.append(KeyResolver.resolveKey("BU"));
                        messageBuilder.append(stateFlags.isHomescopeAccount() ? KeyResolver.resolveKey("UAHRS") : KeyResolver.resolveKey("UARS"));
                        messageBuilder.append("alert_email2=").append(URLEncoder.encode(current.getEmail2(), "UTF-8"));
                        message = messageBuilder.toString();
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
                break;

            // Sends all contact fields at once when any of the six differs from the cache.
            case ALERT_REQUEST:
                // Check if anything changed
                if (!TextUtils.equals(current.getEmail1(), settings.getEmail1()) ||
                        !TextUtils.equals(current.getEmail2(), settings.getEmail2()) ||
                        !TextUtils.equals(current.getMsisdn1(), settings.getMsisdn1()) ||
                        !TextUtils.equals(current.getMsisdn2(), settings.getMsisdn2()) ||
                        current.getMsisdn1Type() != settings.getMsisdn1Type() ||
                        current.getMsisdn2Type() != settings.getMsisdn2Type()) {

                    try {
                        // The Homescope template takes only msisdn1, email1 and email2. The
                        // regular template takes all four addresses plus both types. The argument
                        // order must match each template's placeholders.
                        message = stateFlags.isHomescopeAccount() ?
                                KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("UAHR"),
                                        URLEncoder.encode(current.getMsisdn1(), "UTF-8"), URLEncoder.encode(current.getEmail1(), "UTF-8"),
                                        URLEncoder.encode(current.getEmail2(), "UTF-8")) :
                                KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("UAR"),
                                        URLEncoder.encode(current.getMsisdn1(), "UTF-8"), URLEncoder.encode(current.getMsisdn2(), "UTF-8"),
                                        URLEncoder.encode(current.getEmail1(), "UTF-8"), URLEncoder.encode(current.getEmail2(), "UTF-8"),
                                        current.getMsisdn1Type(), current.getMsisdn2Type());
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
                break;

            case ALARM_MODE_REQUEST:
                // Check if anything changed
                final AlertConfig.AlarmMode alarmMode = current.getAlarmMode();
                // ON and OFF use the account-dependent key, while CUSTOM uses the regular key; any
                // other mode leaves message null.
                if (alarmMode != settings.getAlarmMode()) {
                    switch (alarmMode) {
                        case ON:
                            message = KeyResolver.resolveKey("BU") +
                                    String.format(KeyResolver.resolveKey(stateFlags.isHomescopeAccount() ? "UAHM" : "UAM"),
                                            current.getAlarmMode().toString().toLowerCase(Locale.US));
                            break;
                        case OFF:
                            message = KeyResolver.resolveKey("BU") +
                                    String.format(KeyResolver.resolveKey(stateFlags.isHomescopeAccount() ? "UAHM" : "UAM"),
                                            current.getAlarmMode().toString().toLowerCase(Locale.US));
                            break;
                        case CUSTOM:
                            message = KeyResolver.resolveKey("BU") +
                                    String.format(KeyResolver.resolveKey("UAM"),
                                            current.getAlarmMode().toString().toLowerCase(Locale.US));
                            break;
                        default:
                            break;
                    }
                }
                break;

            // Request types without a case produce null.
            default:
                break;
        }

        return message;
    }

    /**
     * Schedules the send on the app task scheduler at the given priority and returns the task as
     * its lifecycle handle. The request type is read when the task runs, not at submission.
     */
    public TaskTypes.Lifecycle submitRequest(final AlertConfig settings, int priority, ResponseCallback callback, Object... args) {

        // Submit the change in a task
        CancelableTask task = new CancelableTask(callback, args) {

            @Override
            public boolean execute() throws SfrException {

                // ALARM_MODE_REQUEST stores the switch state reported by the server in result.
                // Every other type stores whether the post succeeded.
                switch (settings.getRequestType()) {
                    case ALARM_MODE_REQUEST:
                        result = sendAlarmModeRequest(settings, listener);
                        break;

                    default:
                        result = sendAlarmSettingsRequest(settings, listener);
                        break;
                }

                // The outcome is carried by the result
                return true;
            }
        };
        application.getTaskScheduler().schedule(task, priority, 1);
        return task;
    }

    /**
     * Posts the alarm mode change with an AlarmHandler that writes the server's reply into an
     * AlarmModeResult. Returns that reply once the retry task succeeds, or UNKNOWN when it fails.
     * If the post succeeds but the handler never calls back, the value returned is the initial
     * null.
     */
    protected SwitchState sendAlarmModeRequest(final AlertConfig settings, final CancelableTask.RequestListener listener) throws SfrException {

        // The result holder
        final AlarmModeResult result = new AlarmModeResult();

        // A handler for results
        final AlarmHandler handler = new AlarmHandler(result);

        // Process it with retries
        RetryTask retryTask = new RetryTask(application, "ws_home_alarmmode", listener) {

            @Override
            public boolean execute() throws ServiceException {

                // A false return reports a failed attempt to RetryTask. The message is rebuilt on
                // each attempt, against the cache as it stands then.
                boolean success = false;

                // Build the request
                final String message = buildRequestMessage(settings);

                // Go
                if (postBytesTracked(message, null, handler, listener, null)) {

                    // Update the settings cache
                    updateSettings(settings);

                    // Notify listeners
                    Notifier.getInstance().postChanged(3);

                    // Great
                    success = true;
                }

                // This is the result of the run
                return success;
            }
        };

        // Go
        return retryTask.runWithRetry() ? result.result : SwitchState.UNKNOWN;
    }

    /**
     * Builds a new AlertConfig from the cache while holding its lock, so callers can read or
     * change the copy without racing with updates or touching the cache.
     */
    public AlertConfig getSettingsCopy() {

        synchronized (currentSettings) {
            return new AlertConfig(currentSettings);
        }
    }

    /**
     * Copies only the request fields into the cache, under its lock. Because this runs after a
     * successful post, later diffs compare against what was sent.
     */
    protected void updateSettings(final AlertConfig settings) {

        synchronized (currentSettings) {
            currentSettings.copyRequestFields(settings);
        }
    }

    /**
     * Same flow as sendAlarmModeRequest, except the reply goes to a new ErrorTask and the method
     * returns only whether the retry task succeeded.
     */
    protected boolean sendAlarmSettingsRequest(final AlertConfig settings, final CancelableTask.RequestListener listener) throws SfrException {

        // Process it with retries
        RetryTask retryTask = new RetryTask(application, "ws_home_alarmsettings", listener) {

            @Override
            public boolean execute() throws ServiceException {

                boolean success = false;

                // Build the request
                final String message = buildRequestMessage(settings);

                // Go
                if (postBytesTracked(message, null, new ErrorTask(), listener, null)) {

                    // Update the settings cache
                    updateSettings(settings);

                    // Notify listeners
                    Notifier.getInstance().postChanged(3);

                    // Great
                    success = true;
                }

                // This is the result of the run
                return success;
            }
        };

        // Go
        return retryTask.runWithRetry();
    }

    /**
     * Captures the switch state the handler reports; result stays null until onSwitchState is
     * called.
     */
    protected class AlarmModeResult implements SwitchStateListener {

        public SwitchState result = null;

        @Override
        public void onSwitchState(final SwitchState switchState) {
            result = switchState;
        }
    }

    /**
     * Replaces the cache with received sensor settings through copyFrom, unlike updateSettings,
     * which copies only request fields. It locks the same object as the other accessors.
     */
    protected class SettingsListener implements SensorListener {

        @Override
        public void onSensorReceived(AlertConfig settings) {

            synchronized (currentSettings) {
                currentSettings.copyFrom(settings);
            }
        }
    }
}
