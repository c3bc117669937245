/*
 * Builds and posts an Android notification for an IP alert payload, then hands the builder to
 * postNotification. Before that it sets the title, body, icons, image style, up to three action
 * buttons, sound and vibration defaults, and the dismiss and click intents. The stats tracker and
 * app settings come from lazily filled fields. They are taken from the BaseApplication when the
 * application context is one, and from a StaticStoreFactoryBase otherwise.
 */
package com.welvelia.android.theme.dialog.notification;

import pt.meo.android.smarthome.R;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.welvelia.android.alerting.IpAlertLoader;
import com.welvelia.android.alerting.ip.AlertPayload;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.manager.alerting.AlertingPreferences;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.sea.common.StaticStoreFactoryBase;
import com.welvelia.android.sea.session.SessionListener;
import com.welvelia.android.sea.update.UpdateAppManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PushNotifier extends IpAlertLoader {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PushNotifier.class);
    
    protected SessionListener sessionManager = null;
    
    protected UpdateAppManager updateManager = null;
    
    public PushNotifier(int iconResource) {
        super(iconResource);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void showNotification(AlertPayload alert, Bitmap mainImage, Bitmap image, boolean forceVibrate) {
        String title = alert.getTitle();
        // An empty or null title falls back to getDefaultTitle, which returns null in this class
        // unless a subclass overrides it.
        if (TextUtils.isEmpty(title)) {
            title = getDefaultTitle();
        }
        // The notifier itself is passed as the Context for the builder, the color lookup and the
        // stats tracker.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setVisibility(alert.getVisibilityLevel());
        mBuilder.setSmallIcon(iconResource);
        mBuilder.setTicker(alert.getBodyText());
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setLargeIcon(mainImage);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(alert.getBodyText());

        // forceVibrate only raises the priority; vibration itself comes from the defaults set
        // below, which include DEFAULT_VIBRATE in every branch.
        if (forceVibrate) {
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        // A second image selects the big picture style with the body as summary; without it, the
        // body is shown as big text.
        if (image != null) {
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle(mBuilder).bigPicture(image).setBigContentTitle(title).setSummaryText(alert.getBodyText()));
        }
        else {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(alert.getBodyText()));
        }
        
        // Add potential action buttons
        addActionButton(mBuilder, alert, alert.getBtn3Label(), alert.getBtn3Icon(), alert.getBtn3ActionUrl());
        // Buttons are passed from btn3 down to btn1, and the order of these calls sets the order
        // of any actions added.
        addActionButton(mBuilder, alert, alert.getBtn2Label(), alert.getBtn2Icon(), alert.getBtn2ActionUrl());
        addActionButton(mBuilder, alert, alert.getBtn1Label(), alert.getBtn1Icon(), alert.getBtn1ActionUrl());
        
        int defaults;
        if (alert.getSound() != null) {
            // The sound path goes through parseImageUri, which returns null here, so without an
            // override a sound string ends in the default-sound branch.
            Uri sound = parseImageUri(alert.getSound());
            if (sound == null) {
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }
            else {
                mBuilder.setSound(sound);
                defaults = Notification.DEFAULT_VIBRATE;
            }
        }
        else {
            defaults = Notification.DEFAULT_VIBRATE;
        }
        mBuilder.setDefaults(defaults);
        
        // The accent color comes from a theme resource, resolved against this notifier.
        mBuilder.setColor(ContextCompat.getColor(this, R.color.theme_colorControlActivated));
        
        // Dismiss
        int intentHash = AlertPayload.computeHash(alert, AlertPayload.typeName(1),
                "/_delete");
        // The dismiss hash and URL both use the /_delete suffix; a null intent leaves the
        // notification without a delete intent.
        String url = alert.resolveUrl("/_delete");
        PendingIntent dismissIntent = createActionIntent(intentHash, alert, url);
        
        if (dismissIntent != null) {
            mBuilder.setDeleteIntent(dismissIntent);
        }
        
        // Click
        int intentHash2 = AlertPayload.computeHash(alert, AlertPayload.typeName(1),
                alert.getDefaultActionUrl());
        // The click hash and URL both use the alert's default action URL.
        String url2 = alert.getDefaultActionUrl();
        
        PendingIntent clickIntent = createActionIntent(intentHash2, alert, url2);
        if (clickIntent != null) {
            mBuilder.setContentIntent(clickIntent);
        }
        else {
            // A missing click intent is logged to the stats tracker with the campaign id and URL;
            // the notification is still posted, without a content intent.
            getStatsTracker(this).logError(getString(R.string.stat_key_push_error),
                    getString(R.string.stat_key_push_error_value_intent, alert.getCampaignIdOrEmpty(),
                            alert.getDefaultActionUrl()));
        }
        
        postNotification(alert, mBuilder);
    }
    
    /** {@inheritDoc} */
    @Override
    protected Uri parseImageUri(String path) {
        // Returning null makes every sound string fall back to the default sound in
        // showNotification.
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    protected String getDefaultTitle() {
        // Returning null leaves the title null when the alert has none.
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean isAlertingEnabled(Context context) {
        return AlertingPreferences.isAlertingEnabled(context);
    }
    
    protected void ensureStores() {
        // Both fields are refilled when either one is null, so a partial state is replaced as a
        // pair.
        if (sessionManager == null || updateManager == null) {
            Context ctx = getApplicationContext();
            if (ctx instanceof BaseApplication) {
                sessionManager = ((BaseApplication) ctx).getSessionManager();
                updateManager = ((BaseApplication) ctx).getUpdateAppManager();
            }
            else {
                // Fallback when the application context is not a BaseApplication; both stores are
                // requested with a null second argument.
                StaticStoreFactoryBase storeFactory = new StaticStoreFactoryBase();
                sessionManager = storeFactory.getSessionManager(ctx, null);
                updateManager = storeFactory.getUpdateAppManager(ctx, null);
            }
            
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean isScreenOn(Context context) {
        
        // Reports the active flag of the stored launch config.
        return ManagerPreferences.loadLaunchConfig(context).active;
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean isAppInForeground(Context context) {
        Context appContext = context.getApplicationContext();
        // Returns false whenever the application context is not a BaseApplication.
        return appContext instanceof BaseApplication && ((BaseApplication) appContext).isInForeground();
    }
    
    /** {@inheritDoc} */
    @Override
    protected SessionListener getStatsTracker(Context context) {
        // Fills the stores on first use; the context argument is not used.
        ensureStores();
        return sessionManager;
    }
    
    /** {@inheritDoc} */
    @Override
    protected UpdateAppManager getAppSettings(Context context) {
        ensureStores();
        return updateManager;
    }
    
}
