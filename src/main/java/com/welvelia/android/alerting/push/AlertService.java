/*
 * Runs as a background intent worker that turns incoming push alert data into notifications,
 * dialogs, web views or opened URLs, and later handles taps on and dismissals of those
 * notifications. onHandleIntent routes by action: alert intents are parsed by the subclass and
 * pass through handleReceivedAlert and displayAlert, which pick a presentation from the alert
 * type. Callback intents, built by createActionIntent, pass through handleCallback and
 * dispatchAction, and any other action reports the push registration state. Notifications are
 * built only after optional icon and image downloads finish, chained from loadImageAndShow through
 * loadLargeIconAndShow to showNotification, while pendingImages holds the load targets. Subclasses
 * supply parsing, the default title, sound URI resolution, screen and foreground checks, stats
 * tracking and app settings.
 */
package com.welvelia.android.alerting.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welvelia.android.alerting.IpRegistrationStore;
import com.welvelia.android.alerting.R;
import com.welvelia.android.alerting.intent.AlertIntentFactory;
import com.welvelia.android.alerting.ip.AlertPayload;
import com.welvelia.android.alerting.remote.content.StringFetcher;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.imageloader.callback.ImageTarget;
import com.welvelia.android.imageloader.callback.LoadSource;
import com.welvelia.android.imageloader.callback.SimpleImageTarget;
import com.welvelia.android.logging.LogController;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.session.SessionListener;
import com.welvelia.android.sea.update.UpdateAppManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alert IP service
 */
public abstract class AlertService<Alert extends AlertPayload> extends IntentService {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(AlertService.class);

    /**
     * Notification id
     */
    public static final int NOTIFICATION_ID = AlertService.class.hashCode();

    /**
     * Pending images
     */
    protected final ArrayList<ImageTarget> pendingImages = new ArrayList<ImageTarget>();

    /**
     * Icon resource
     */
    protected final int iconResource;

    /**
     * The icon resource becomes the small icon of every notification built here. "AS" is the
     * worker thread name handed to IntentService.
     */
    public AlertService(int iconResource) {
        super("AS");
        this.iconResource = iconResource;
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service with the same intent, so an alert or callback is not lost midway.
        setIntentRedelivery(true);
    }

    /**
     * Cancels only the fixed NOTIFICATION_ID, which getNotificationId returns only for alerts with
     * neither a usable message id nor a sender; alerts that have ids need cancelAlert instead.
     */
    @Deprecated
    public static void cancelNotification(Context context) {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns null when the factory yields no intent or the url is null; callers check for that.
     * The alert is stored through copyDataInto(null), so parseAlert can rebuild it when the
     * callback arrives. The request code keeps PendingIntents apart: with FLAG_UPDATE_CURRENT, a
     * second intent with the same code and an equal intent would overwrite the extras of the
     * first, so each caller passes a hash of the alert, source and url.
     */
    protected PendingIntent createActionIntent(int requestCode, Alert data, String url) {
        PendingIntent pendingIntent = null;
        final Intent intent = AlertIntentFactory.getAlertIntent(this);
        if (intent != null && url != null) {
            intent.setAction("com.welvelia.android.alerting.ALERT_CALLBACK");
            intent.putExtra("com.welvelia.android.applicationmanager.alert.data", data.copyDataInto(null));
            intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action", url);
            intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source", AlertPayload.typeName(1));
            pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    protected abstract Alert parseAlert(Bundle alertData);

    /**
     * The sent flag is true only when saveRegistrationToken reports a non-empty token and enabled
     * registration; any exception while getting or saving the token stores false and clears the
     * saved token.
     */
    protected void sendRegistrationState() {
        try {
            IpRegistrationStore.setIpRegSent(this, saveRegistrationToken(FirebaseInstanceId.getInstance().getToken()));
        }
        catch (Exception e) {
            IpRegistrationStore.setIpRegSent(this, false);
            StaticStoreFactory.getInstance().getStorePreferencesHelper().clearPushToken(this);
        }
        // The local broadcast goes out on success and on failure alike, so listeners learn that
        // the attempt finished and can read the stored flag.
        final Intent broadcastIntent = new Intent("alert.registration.complete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same id derivation as postNotification, so it removes exactly the notification
     * posted for this alert.
     */
    public void cancelAlert(Context context, Alert data) {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancel(getNotificationId(data));
    }

    /**
     * Adds nothing for a null url or for a close or delete url, because those actions only dismiss
     * and need no button.
     */
    protected void addActionButton(NotificationCompat.Builder builder, Alert data, String label, String iconName, String url) {
        if (url != null) {
            if (AlertPayload.extractPathSuffix(url, "/_close") != null || AlertPayload.extractPathSuffix(url, "/_delete") != null) {
                return;
            }
            // getIdentifier returns 0 when the name matches no drawable in this app, so 0 means no
            // icon was found.
            int iconId = 0;
            if (!TextUtils.isEmpty(iconName)) {
                iconId = getResources().getIdentifier(iconName, "drawable", getPackageName());
            }
            // A button needs a resolved icon or a non-empty label. For example, label "Open" with
            // an unknown icon name uses the fallback icon, while an unknown icon with an empty
            // label adds no button.
            if (iconId != 0 || !TextUtils.isEmpty(label)) {
                if (iconId == 0) {
                    iconId = R.drawable.alerting_action_icon;
                }
                // The hash becomes the PendingIntent request code, so each button of an alert gets
                // its own intent rather than replacing another button's extras.
                int hash = AlertPayload.computeHash(data, AlertPayload.typeName(1), url);
                PendingIntent pendingIntent = createActionIntent(hash, data, url);
                if (pendingIntent != null) {
                    builder.addAction(iconId, label == null ? "" : label, pendingIntent);
                } else {
                    getStatsTracker(this).logError(getString(R.string.stat_key_push_error),
                            getString(R.string.stat_key_push_error_value_intent, data.getCampaignIdOrEmpty(), url));
                }
            }
        }
    }

    /**
     * Builds and posts the notification once the images are resolved; either bitmap may be null
     * when it had no URL or failed to load.
     */
    protected void showNotification(final Alert data, final Bitmap largeIcon, final Bitmap bigImage, final boolean heads_up) {
        final String notificationTitle;
        if (!TextUtils.isEmpty(data.getTitle())) {
            notificationTitle = data.getTitle();
        } else {
            notificationTitle = getDefaultTitle();
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setVisibility(data.getVisibilityLevel());
        builder.setSmallIcon(iconResource);
        builder.setTicker(data.getBodyText());
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(data.getBodyText());

        // Heads up !
        if (heads_up) {
            // High priority is what lets the notification peek in as heads-up; displayAlert asks
            // for this only for foreground type 2 alerts on Lollipop and later.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // A downloaded big image gets the picture style with the body as summary; otherwise the
        // big text style lets a long body expand.
        if (bigImage != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle(builder).bigPicture(bigImage).setBigContentTitle(notificationTitle).setSummaryText(data.getBodyText()));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(notificationTitle).bigText(data.getBodyText()));
        }

        // Actions keep the order they are added in, so button 3 is added first and button 1 last.
        addActionButton(builder, data, data.getBtn3Label(), data.getBtn3Icon(), data.getBtn3ActionUrl());
        addActionButton(builder, data, data.getBtn2Label(), data.getBtn2Icon(), data.getBtn2ActionUrl());
        addActionButton(builder, data, data.getBtn1Label(), data.getBtn1Icon(), data.getBtn1ActionUrl());

        // The subclass resolver parseImageUri is also used to resolve the sound path.
        if (data.getSound() != null) {
            final Uri soundUri = parseImageUri(data.getSound());
            if (soundUri == null) {
                // Custom sound could not be resolved: use the default sound and vibration
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else {
                builder.setSound(soundUri);
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            // No custom sound: vibration only
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Delete intent
        int hash = AlertPayload.computeHash(data, AlertPayload.typeName(1), "/_delete");
        // Dismissing the notification sends a delete callback; dispatchAction then returns false
        // for the notification source, because the system has already removed it.
        final PendingIntent deleteIntent = createActionIntent(hash, data, data.resolveUrl("/_delete"));
        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        // Tapping the notification triggers the default action
        hash = AlertPayload.computeHash(data, AlertPayload.typeName(1), data.getDefaultActionUrl());
        // With auto-cancel on, a tap both removes the notification and fires this callback. A null
        // default action url yields no intent, and only the error is logged.
        final PendingIntent openAppIntent = createActionIntent(hash, data, data.getDefaultActionUrl());
        if (openAppIntent != null) {
            builder.setContentIntent(openAppIntent);
        } else {
            getStatsTracker(this).logError(getString(R.string.stat_key_push_error),
                    getString(R.string.stat_key_push_error_value_intent, data.getCampaignIdOrEmpty(), data.getDefaultActionUrl()));
        }

        // Kept separate so subclasses can change how the built notification is posted.
        postNotification(data, builder);
    }

    /**
     * Second download stage. With no image URL it shows at once; otherwise it shows after the
     * load, with the bitmap on success or without a big image on failure, so a failed download
     * never drops the alert.
     */
    protected void loadLargeIconAndShow(final Alert data, final Bitmap largeIcon, final boolean heads_up) {
        final String imageUrl = data.getImageUrl();
        if (imageUrl == null) {
            showNotification(data, largeIcon, null, heads_up);
        } else {
            final SimpleImageTarget notificationImageTarget = new SimpleImageTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, LoadSource loadSource) {
                    pendingImages.remove(this);
                    showNotification(data, largeIcon, bitmap, heads_up);
                }

                @Override
                public void onLoadFailed(Drawable defaultDrawable) {
                    pendingImages.remove(this);
                    showNotification(data, largeIcon, null, heads_up);
                }
            };
            // The list holds each target from the start of its load until its callback removes it.
            pendingImages.add(notificationImageTarget);
            final ImageLoader imageLoaderFactory = ImageLoaderFactory.getInstance(this);
            imageLoaderFactory.load(imageUrl).into(notificationImageTarget);
        }
    }

    /**
     * The ticker text is set on the built Notification only when the body is non-empty.
     */
    protected void postNotification(Alert data, NotificationCompat.Builder builder) {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        Notification notification = builder.build();
        if (!TextUtils.isEmpty(data.getBodyText())) {
            notification.tickerText = data.getBodyText();
        }
        // Alerts that map to the same id replace each other's notification instead of stacking.
        notificationManagerCompat.notify(getNotificationId(data), notification);
    }

    /**
     * First download stage. The large icon is fetched, then loadLargeIconAndShow fetches the big
     * image. For example, a failed icon with a good image gives a notification with no large icon
     * but with the big picture.
     */
    protected void loadImageAndShow(final Alert data, final boolean heads_up) {
        // Fetch icons if needed then trigger the notification display
        final String iconUrl = data.getIconUrl();
        if (TextUtils.isEmpty(iconUrl)) {
            loadLargeIconAndShow(data, null, heads_up);
        } else {
            final SimpleImageTarget iconImageTarget = new SimpleImageTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, LoadSource loadSource) {
                    loadLargeIconAndShow(data, bitmap, heads_up);
                    pendingImages.remove(this);
                }

                @Override
                public void onLoadFailed(Drawable defaultDrawable) {
                    loadLargeIconAndShow(data, null, heads_up);
                    pendingImages.remove(this);
                }
            };
            pendingImages.add(iconImageTarget);
            final ImageLoader imageLoaderFactory = ImageLoaderFactory.getInstance(this);
            imageLoaderFactory.load(iconUrl).into(iconImageTarget);
        }
    }

    /**
     * Every callback is logged first. needCloseNotification starts true, so a callback with no
     * action cancels the notification after launching this app.
     */
    protected void handleCallback(String callbackSource, String callbackAction, Alert alertData) {
        getStatsTracker(this).logEvent(getString(R.string.stat_type_ip_push, alertData.getSunPushVersion()),
                getString(R.string.stat_key_push_action),
                getString(R.string.stat_key_push_action_value, alertData.getCampaignIdOrEmpty(), callbackSource, callbackAction));
        boolean needCloseNotification = true;
        if (callbackAction != null) {
            needCloseNotification = dispatchAction(callbackSource, alertData, callbackAction);
        } else {
            // Default action, usually launch the application
            final PackageManager pm = getPackageManager();
            final String ownedPackage = getPackageName();
            // The launch intent is null when this package has no launcher activity; in that case
            // nothing opens, but the notification is still cancelled.
            final Intent launchIntent = pm.getLaunchIntentForPackage(ownedPackage);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    // Ignored exception
                }
            }
        }
        // Removing the notification if needed
        if (needCloseNotification) {
            cancelAlert(this, alertData);
        }
        // The stats tracker is stopped and started again after every callback, whatever its
        // outcome.
        getStatsTracker(this).stop();
        getStatsTracker(this).start();
    }

    /**
     * The push version decides handling. 0 or below is rejected silently, 1 is handled, and
     * anything higher is logged as an error; for example, version 2 logs the error and returns
     * false.
     */
    protected boolean handleReceivedAlert(Alert data) {
        if (data.getSunPushVersion() <= 0) {
            return false;
        }
        if (data.getSunPushVersion() <= 1) {
            final int type = data.getType();
            getStatsTracker(this).logEvent(getString(R.string.stat_type_ip_push, data.getSunPushVersion()),
                    getString(R.string.stat_key_push_received),
                    getString(R.string.stat_key_push_received_value, data.getCampaignIdOrEmpty()));
            // Type 0 is displayed regardless of settings. Other types are displayed only when
            // alerting is enabled and the screen is off. The method returns true for version 1
            // even when nothing is shown.
            if (type == 0) {
                // Simplest case first: open url alerts are always handled
                displayAlert(data);
            } else {
                if (isAlertingEnabled(this) && !isScreenOn(this)) {
                    displayAlert(data);
                }
            }
            return true;
        }
        getStatsTracker(this).logError(getString(R.string.stat_key_push_error),
                getString(R.string.stat_type_ip_push, data.getSunPushVersion()));
        return false;
    }

    /**
     * Always returns true, even when no activity can open the URL, so the caller goes on to cancel
     * the notification.
     */
    protected boolean openUrl(Alert data, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final Uri uri = Uri.parse(url);
        intent.setData(uri);
        // Attach the alert data to the intent
        intent.putExtra("com.welvelia.android.applicationmanager.alert.data", data.copyDataInto(null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Ignored exception
        }

        return true;
    }

    /**
     * The token and connector are saved even when the token is empty; the result only tells
     * whether the registration counts as sent.
     */
    protected boolean saveRegistrationToken(String token) {
        StaticStoreFactory.getInstance().getStorePreferencesHelper().savePushToken(this, token);
        StaticStoreFactory.getInstance().getStorePreferencesHelper().savePushConnector(this, "firebase");
        return !TextUtils.isEmpty(token) && getAppSettings(this).isPushRegistrationEnabled();
    }

    /**
     * Returns whether the notification should be cancelled. Markers are tried in a fixed order
     * (close, delete, openapp, openbrowser, openplayer, launchintent), and a non-null suffix means
     * the marker matched; anything else is treated as a plain URL.
     */
    protected boolean dispatchAction(String callbackSource, Alert alertData, String callbackAction) {
        // Ok, need close ?
        if (AlertPayload.extractPathSuffix(callbackAction, "/_close") != null) {
            // Ignore
            return false;
        }
        // Delete action
        if (AlertPayload.extractPathSuffix(callbackAction, "/_delete") != null) {
            // Close if not from notification
            return callbackSource == null || !callbackSource.equals(AlertPayload.typeName(1));
        }
        // Open/restore the application ?
        String pkg = AlertPayload.extractPathSuffix(callbackAction, "/_openapp/");
        if (pkg != null) {
            launchApp(pkg);
            return true;
        }
        // Open Browser ?
        String browserUri = AlertPayload.extractPathSuffix(callbackAction, "/_openbrowser/");
        if (browserUri != null) {
            final Uri uri = Uri.parse(browserUri);
            final String scheme = uri.getScheme();
            // A browser target whose scheme is not http or https is dropped. For example, an ftp
            // target becomes null, falls through the player and intent markers, and ends in
            // openUrl with the whole action string.
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                // Security: only HTTP(S) schemes are opened in the browser
                browserUri = null;
            }
        }
        if (browserUri == null) {
            browserUri = AlertPayload.extractPathSuffix(callbackAction, "/_openplayer/");
        }
        if (browserUri == null) {
            browserUri = AlertPayload.extractPathSuffix(callbackAction, "/_launchintent/");
        }
        if (browserUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Ignored exception
            }
            return true;
        }
        // Ok, that must be an URL
        return openUrl(alertData, callbackAction);
    }

    protected abstract Uri parseImageUri(String imagePath);

    protected abstract String getDefaultTitle();

    /**
     * Foreground and background alerts may carry different types, so the app state picks which one
     * is used.
     */
    protected void displayAlert(final Alert data) {
        final int type;
        if (isAppInForeground(this)) {
            type = data.getTypeForeground();
        } else {
            type = data.getType();
        }

        getStatsTracker(this).logEvent(getString(R.string.stat_type_ip_push, data.getSunPushVersion()),
                getString(R.string.stat_key_push_target),
                getString(R.string.stat_key_push_target_value, data.getCampaignIdOrEmpty(), AlertPayload.typeName(type)));

        // When alerting is off, only type 0 continues; the presentation type is still logged
        // before this check.
        if (!(isAlertingEnabled(this) || type == 0)) {
            // Alerting off: only url alerts, sometimes delivered in background, go on.
            return;
        }

        // 0 opens the URL, 1 shows a notification, 2 shows a heads-up notification or a
        // notification plus a dialog, and 3 shows a notification plus a web view. Unknown types do
        // nothing after logging.
        switch (type) {
            case 0:
                openAlertUrl(data);
                break;
            case 1:
                loadImageAndShow(data, false);
                break;
            case 2:
                // Heads-up notification on Lollipop and later
                if (isAppInForeground(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadImageAndShow(data, true);
                    break;
                }
                loadImageAndShow(data, false);
                showAlertDialog(data);
                break;
            case 3:
                loadImageAndShow(data, false);
                showWebView(data);
                break;
            default:
        }
    }

    protected abstract boolean isAlertingEnabled(Context context);

    /**
     * Shows the dialog only when there is a default action url. The package restriction keeps the
     * intent inside this app, and CLEAR_TASK starts it in a fresh task.
     */
    protected void showAlertDialog(Alert data) {
        if (data.getDefaultActionUrl() != null) {
            try {
                final Intent intent = new Intent("com.welvelia.android.applicationmanager.ALERT_DIALOG");
                intent.setPackage(getPackageName());
                intent.putExtra("com.welvelia.android.applicationmanager.alert.data", data.copyDataInto(null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Ignored exception
            }
        }
    }

    protected abstract boolean isScreenOn(Context context);

    /**
     * Returns true once the app's launch intent starts. Otherwise it opens the store page built
     * from the string resource with the package name, logs the redirect only after that start
     * succeeds, and returns false only when neither activity exists.
     */
    protected boolean launchApp(String pkg) {
        // Try launching and find out if it fails or not
        boolean success = true;
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launchIntent != null) {
            try {
                launchIntent.putExtra("com.welvelia.android.applicationmanager.trigger.method.from_alert", getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                // Ignored exception
            }
        }

        // App not launchable, open the app market
        String appMarketUrl = getString(R.string.alerting_openapp_market, pkg);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appMarketUrl));
        try {
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
            getStatsTracker(this).logStoreRedirect(pkg);
        } catch (ActivityNotFoundException e) {
            success = false;
        }
        return success;
    }

    /**
     * The HTML is fetched on this worker thread before the activity starts, and only on API 17 and
     * later; on older versions the web view extra is null.
     */
    protected void showWebView(Alert data) {
        final String url = data.getWebviewUrl();
        if (url != null) {
            String html = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final StringFetcher fetcher = new StringFetcher(this);
                html = fetcher.fetchString(url);
            }
            final Intent intent = new Intent("com.welvelia.android.applicationmanager.WEBVIEW");
            intent.setPackage(getPackageName());
            intent.putExtra("com.welvelia.android.applicationmanager.alert.data", data.copyDataInto(null));
            intent.putExtra("com.welvelia.android.applicationmanager.alert.webview.data", html);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Ignored exception
            }
        }
    }

    protected abstract boolean isAppInForeground(Context context);

    /**
     * Prefers the message id, but "do_not_collapse" or null falls back to the sender. For example,
     * two alerts from one sender both marked "do_not_collapse" share the sender's hash and replace
     * each other. With neither id, the fixed NOTIFICATION_ID is used.
     */
    protected int getNotificationId(Alert data) {
        String id = data.getMessageId();
        if (id == null || id.equals("do_not_collapse")) {
            id = data.getSender();
        }
        return id != null ? id.hashCode() : NOTIFICATION_ID;
    }

    protected abstract SessionListener getStatsTracker(Context context);

    protected abstract UpdateAppManager getAppSettings(Context context);

    /**
     * Hands the default action url to LogController.handleLogUrl instead of building a
     * notification.
     */
    protected void openAlertUrl(Alert data) {
        LogController.handleLogUrl(this, data.getDefaultActionUrl());
    }

    /**
     * Intents are handled one at a time on the worker thread. A null or unknown action falls back
     * to reporting the registration state.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.welvelia.android.alerting.ALERT":
                        final Bundle alertData = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
                        final Alert alert = parseAlert(alertData);
                        handleReceivedAlert(alert);
                        break;
                    case "com.welvelia.android.alerting.ALERT_CALLBACK":
                        final String source = intent.getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source");
                        final String callbackAction = intent.getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action");
                        final Bundle callbackBundle = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
                        // The alert is rebuilt from the bundle that createActionIntent stored in
                        // the callback intent.
                        final Alert callbackAlert = parseAlert(callbackBundle);
                        handleCallback(source, callbackAction, callbackAlert);
                        break;
                    default:
                        sendRegistrationState();
                        break;
                }
            } else {
                sendRegistrationState();
            }
            // Free the intent and release the wake lock
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
