/*
 * Receives push messages through the XMPP session it inherits and turns each one into a local
 * update. onPushMessage maps the message type to an UpdateType by its string hash, then passes the
 * payload to the handler for that type. List handlers either queue a request on another service or
 * parse the payload directly; some choose between the two by whether the payload is "refresh".
 * Delete messages carry a numeric id and remove that row from the local database, and most
 * handlers then post a change code through Notifier. The XMPP login comes from the settings store,
 * and the password is sent as the uppercase hex MD5 of the stored one.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;
import android.text.TextUtils;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.database.AlertDao;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.RecordDao;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.homescope.util.KeyResolver;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Gateway for Push notifications (XMPP)
 */
public class PushMessageHandler extends XmppSessionManager {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PushMessageHandler.class);

    public PushMessageHandler(Application application) {
        super(application);
    }

    /**
     * Hashes the platform-default bytes of the password with MD5 and returns 32 uppercase hex
     * characters, or null when MD5 is not available.
     */
    private static String md5Hex(String password) {

        // MD5 creation of the password
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }

        // Upper case hex form of the digest
        String hash = null;
        if (digest != null) {
            digest.update(password.getBytes());
            byte[] hashedPassword = digest.digest();
            StringBuilder hex = new StringBuilder();
            for (byte passwordByte : hashedPassword) {
                appendHexByte(hex, passwordByte);
            }
            hash = hex.toString().toUpperCase(Locale.US);
        }

        return hash;
    }

    private static void appendHexByte(StringBuilder sb, byte v) {
        // Emits the high nibble, then the low nibble, each masked with 0xf so negative bytes index
        // correctly; for example, byte -1 gives (-1 >> 4) & 0xf = 15 and -1 & 0xf = 15, producing
        // FF.
        sb.append("0123456789ABCDEF".charAt((v >> 4) & 0xf)).append("0123456789ABCDEF".charAt(v & 0xf));
    }

    /**
     * Constant names are the exact message type strings; each constant caches the String.hashCode
     * of its name for lookup.
     */
    private enum UpdateType {
        update_alarmmode, update_alertlist, delete_alert, update_reclist, delete_recording, update_sensorlist, update_camlist,
        update_mode,
        update_logs, update_plug;

        private final int hash;

        UpdateType() {
            hash = name().hashCode();
        }

        /**
         * Retrieves the instance by hashcode
         *
         * @param ht the hash to process
         * @return the update type found or null
         */
        public static UpdateType fromHash(int ht) {
            // Linear search over all constants, returning null when no hash matches. Matching uses
            // the hash alone, so a different string with the same hash maps to that constant.
            for (UpdateType t : values()) {
                if (t.hash == ht) {
                    return t;
                }
            }
            return null;
        }
    }

    private void handleAlarmMode(String data) {
        if (data != null) {
            // Ensure the value spelling matches the enumeration
            AlertConfig.AlarmMode mode = AlertConfig.AlarmMode.valueOf(data.toUpperCase(Locale.US));
            AlarmSettingsManager alarmManager = application.getAlarmSettingsManager();
            // Works on a copy of the settings, marks it as an alarm-mode request, and only then
            // passes it to updateSettings and posts change code 4.
            AlertConfig config = alarmManager.getSettingsCopy();
            config.setAlarmMode(mode);
            config.setRequestType(AlertConfig.RequestType.ALARM_MODE_REQUEST);
            alarmManager.updateSettings(config);
            Notifier.getInstance().postChanged(4);
        }
    }

    private void handleDeleteAlert(final String data) {
        try {
            if (data != null) {
                // A non-numeric id is caught below, so the message is dropped without any change
                // notice.
                long alertId = Long.parseLong(data);
                DatabaseHelper helper = application.getHomeDatabase();
                if (helper == null) {
                    throw new HomeCommandException(-3);
                }
                new AlertDao(helper).deleteAlert(alertId);
                Notifier.getInstance().postChanged(9);
            }
        } catch (NumberFormatException e) {
            // Invalid ID
        } catch (ServiceException e) {
            // Database unavailable or update failed
        }
    }

    private void handleDeleteRecording(final String data) {
        try {
            if (data != null) {
                long recordingId = Long.parseLong(data);
                DatabaseHelper helper = application.getHomeDatabase();
                if (helper == null) {
                    throw new HomeCommandException(-3);
                }
                new RecordDao(helper).delete(recordingId);
                Notifier.getInstance().postChanged(7);
            }
        } catch (NumberFormatException e) {
            // Invalid ID
        } catch (ServiceException e) {
            // Database unavailable or update failed
        }
    }

    private void handleUpdateAlertList(String data) {
        if (data != null) {
            AlertWebService waService = application.getAlertWebService();
            // The literal payload "refresh" queues a full alert list request at priority 90 with
            // no delay; any other payload is parsed as the alert stream itself, and parse errors
            // are dropped.
            if ("refresh".equals(data)) {
                waService.queueListAlerts(90, 0, null);
            } else {
                try {
                    waService.parseAlertStream(new ByteArrayInputStream(data.getBytes()), null);
                } catch (SfrException ignored) {
                }
            }
        }
    }

    private void handleUpdateCamList(String data) {
        if (data != null) {
            // Update camera list
            application.getCommandService().enqueueFetchCameraList(90, 0, null);
            if (!"refresh".equals(data)) {
            }
        }
    }

    private void handleUpdateLogs(String data) {
        if (data != null) {
            // Update logs
            application.getLogCommands().queueLogFetch(90, 0, null);
            if (!"refresh".equals(data)) {
            }
        }
    }

    private void handleUpdateRecList(String data) {
        if (data != null) {
            HomeService pService = application.getHomeService();
            // As with alerts, "refresh" queues a request, while any other payload is parsed
            // inline; change code 6 is posted only after a parse that succeeds.
            if ("refresh".equals(data)) {
                pService.requestRecordingList(90, 0, null);
            } else {
                try {
                    pService.parseStream(new ByteArrayInputStream(data.getBytes()), null);
                    Notifier.getInstance().postChanged(6);
                } catch (SfrException ignored) {
                }
            }
        }
    }

    private void handleUpdateSensorList(String data) {
        if (data != null) {
            AutomationLoader domSM = application.getAutomationLoader();
            // Any non-null payload triggers the same sensor request; the payload content is not
            // used.
            domSM.sendSensorsMode(true, 90, 0, null);
            if (!"refresh".equals(data)) {
            }
        }
    }

    private void handleUpdatePlug(String data) {
        if (data != null) {
            AutomationLoader domSM = application.getAutomationLoader();
            try {
                domSM.parseStream(new ByteArrayInputStream(data.getBytes()), null);
                // Change code 27 is posted only when parsing the payload does not throw.
                Notifier.getInstance().postChanged(27);
            } catch (ServiceException ignored) {
            }
        }
    }

    @Override
    protected String getServerName() {
        return KeyResolver.resolveKey("XSV");
    }

    @Override
    protected void onPushMessage(String type, String data) {
        if (type != null) {

            // The type string is matched by its hash through UpdateType, so unknown types give
            // null and are ignored.
            UpdateType updateType = UpdateType.fromHash(type.hashCode());
            if (updateType != null) {
                // update_mode has a constant but no case here, so such messages fall through with
                // no effect.
                switch (updateType) {
                    case update_alertlist:
                        handleUpdateAlertList(data);
                        break;
                    case update_reclist:
                        handleUpdateRecList(data);
                        break;
                    case update_camlist:
                        handleUpdateCamList(data);
                        break;
                    case update_logs:
                        handleUpdateLogs(data);
                        break;
                    case update_sensorlist:
                        handleUpdateSensorList(data);
                        break;
                    case update_alarmmode:
                        handleAlarmMode(data);
                        break;
                    case delete_alert:
                        handleDeleteAlert(data);
                        break;
                    case delete_recording:
                        handleDeleteRecording(data);
                        break;
                    case update_plug:
                        handleUpdatePlug(data);
                        break;
                }
            }
        }
    }

    @Override
    protected String getUsername() {
        String property = application.getSettingsStore().getXmppLogin();
        // An empty or missing login becomes null rather than an empty string.
        return TextUtils.isEmpty(property) ? null : property;
    }

    @Override
    protected String getPassword() {
        String property = application.getSettingsStore().getPassword();
        // The stored password is sent only as its MD5 hex form, and an empty one becomes null.
        return TextUtils.isEmpty(property) ? null : md5Hex(property);
    }

}
