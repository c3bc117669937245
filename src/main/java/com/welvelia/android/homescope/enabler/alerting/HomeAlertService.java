/*
 * Notification service built on PushNotifier that supplies the home notification drawable and
 * answers the base class's queries from the application object: whether the app is in the
 * foreground, which session manager tracks statistics, and which update manager holds app
 * settings. The static clearAlerts works without an instance: it cancels the notification posted
 * under NOTIFICATION_ID and empties the stored alert list together.
 */
package com.welvelia.android.homescope.enabler.alerting;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.welvelia.android.alerting.ip.AlertPayload;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.sea.session.SessionListener;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.theme.dialog.notification.PushNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class HomeAlertService extends PushNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(HomeAlertService.class);

    public static void clearAlerts(Context context) {
        NotificationManager mgr = (NotificationManager)
                context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // NOTIFICATION_ID is not declared in this class, so it comes from PushNotifier, and only
        // the notification with that id is cancelled.
        mgr.cancel(NOTIFICATION_ID);
        // Storing null under this key drops the saved alert list, so the preference is emptied
        // along with the visible notification.
        PrefsHelper.setPrefString(context, "notif_alert_list", null);
    }

    public HomeAlertService() {
        // Hands the home notification drawable resource to the PushNotifier constructor.
        super(R.drawable.home_notification);
    }

    @Override
    protected Uri parseImageUri(String imageUri) {
        Uri res = null;
        if("default".equals(imageUri)) {
            // the default image is not handled: no uri is returned
        }
        return res;
    }

    @Override
    protected boolean isScreenOn(Context ctx) {
        // Reads through the service's own application rather than ctx, and the cast requires that
        // application to be a HomescopeApplication. The result is true when the settings store
        // holds no login.
        HomescopeApplication app = (HomescopeApplication) getApplication();
        return app.getSettingsStore().getLogin() == null;
    }

    @Override
    protected boolean isAppInForeground(Context ctx) {
        boolean res = false;
        Context appCtx = ctx.getApplicationContext();
        // Any other application type yields false and is treated as not in the foreground, so this
        // method cannot throw a cast exception.
        if(appCtx instanceof BaseApplication) {
            res = ((BaseApplication) appCtx).isInForeground();
        }
        return res;
    }

    @Override
    protected SessionListener getStatsTracker(Context ctx) {
        // The application context must be a BaseApplication. Unlike isAppInForeground there is no
        // instanceof check, so any other type throws ClassCastException.
        BaseApplication app = (BaseApplication) ctx.getApplicationContext();
        return app.getSessionManager();
    }

    @Override
    protected UpdateAppManager getAppSettings(Context ctx) {
        // Uses the same unchecked cast as getStatsTracker and returns the update manager owned by
        // the application object.
        BaseApplication app = (BaseApplication) ctx.getApplicationContext();
        return app.getUpdateAppManager();
    }

    @Override
    protected void displayAlert(AlertPayload payload) {
        super.displayAlert(payload);
    }
}
