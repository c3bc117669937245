/*
 * Shows an alert payload from the launching intent as a themed notification dialog over the lock
 * screen, and closes the activity when the alert is answered, cancelled or expires. handleIntent
 * stores the payload, then showAlert flags the window, loadImageThenShow fetches the optional
 * image, showAlertWithImage fetches the optional icon, and showBuiltDialog builds and shows the
 * dialog. Each step on that path checks that its payload still equals the stored alertData, so
 * work for an alert replaced by a newer intent is dropped. Buttons send a callback intent carrying
 * the payload and the chosen URL to a service.
 */
package com.welvelia.android.theme.alerting;

import pt.meo.android.smarthome.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welvelia.android.alerting.intent.AlertIntentFactory;
import com.welvelia.android.alerting.ip.AlertPayload;
import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.imageloader.callback.ImageTarget;
import com.welvelia.android.imageloader.callback.LoadSource;
import com.welvelia.android.imageloader.callback.SimpleImageTarget;
import com.welvelia.android.theme.widget.NotificationDialog;
import com.welvelia.android.theme.widget.ThemeDialog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic activity to display alerts.
 */
public class AlertDialogActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(AlertDialogActivity.class);

    /**
     * Dialog currently shown; showDialog replaces it after dismissing a previous ThemeDialog, and
     * onDestroy dismisses it.
     */
    protected Dialog dialog;

    /**
     * Payload of the most recent intent; the async callbacks compare their own payload against it
     * to decide whether they are still current.
     */
    protected AlertPayload alertData;

    /**
     * Handler on the thread that creates the activity, used for the end-time dismissal and the
     * deferred finish after a button click.
     */
    public Handler handler = new Handler();

    /**
     * Image targets whose loads are still in progress; each target removes itself in whichever of
     * its callbacks runs first.
     */
    protected final ArrayList<ImageTarget> pendingTargets = new ArrayList<ImageTarget>();

    /**
     * Returns an intent carrying a copy of the payload data, the URL as callback action and a
     * source tag, or null when url is null or the factory yields no intent; buildDialog uses the
     * default action URL this way for the image click.
     */
    public static Intent buildCallbackIntent(Context context, AlertPayload alertData, String url) {
        Intent intent = null;
        if (url != null) {
            intent = AlertIntentFactory.getAlertIntent(context);
            if (intent != null) {
                intent.setAction("com.welvelia.android.alerting.ALERT_CALLBACK");
                intent.putExtra("com.welvelia.android.applicationmanager.alert.data", alertData.copyDataInto(null));
                intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action", url);
                intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source", AlertPayload.typeName(2));
            }
        }
        return intent;
    }

    /**
     * Lets the alert show above the lock screen, dismiss the keyguard and switch the screen on.
     */
    private void setWindowFlags() {
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Gives null for a blank label so a button without text is never added; otherwise it gives
     * buildCallbackIntent's result, which is still null when url is null.
     */
    public Intent buildOptionalCallbackIntent(Context context, AlertPayload alertData, String label, String url) {
        if (TextUtils.isEmpty(label)) {
            return null;
        }
        return buildCallbackIntent(context, alertData, url);
    }

    /**
     * Hook so subclasses can supply their own listener; buildDialog passes buttonType 0 for the
     * image click, 1 primary, 2 secondary and 3 neutral.
     */
    protected AlertButtonListener createButtonListener(ThemeDialog dialog, Intent intent, int buttonType, AlertPayload alertData) {
        return new AlertButtonListener(dialog, intent, buttonType, alertData);
    }

    /**
     * Shows a built dialog only while its payload is still the current one and the activity is not
     * finishing; otherwise a ThemeDialog's listeners are cleared and it is dropped unseen.
     */
    protected void showDialog(final Dialog dialog, final AlertPayload alertData, final Bundle bundle) {
        if (alertData.equals(this.alertData) && !isFinishing()) {
            // A previous ThemeDialog, such as one shown before the icon finished loading, is
            // cleared and dismissed before being replaced.
            if (this.dialog != null) {
                if (this.dialog instanceof ThemeDialog) {
                    ((ThemeDialog) this.dialog).clearButtonListeners();
                    this.dialog.dismiss();
                }
            }
            this.dialog = dialog;
            // A null dialog means buildDialog found no content, so the else branch finishes the
            // activity.
            if (dialog != null) {
                dialog.show();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Removes itself so a repeated cancel cannot act twice, and finishes only
                        // if no newer alert has taken over.
                        dialog.setOnCancelListener(null);
                        if (alertData.equals(AlertDialogActivity.this.alertData)) {
                            finish();
                        }
                    }
                });
                // An end time of 0 means no timeout; otherwise the delay is end minus now, so an
                // end 30000 ms ahead gives a 30 s delay, while an end already past gives a
                // negative delay that the handler treats as due at once.
                if (alertData.getEndTime() != 0) {
                    final long now = System.currentTimeMillis();
                    long delay = alertData.getEndTime() - now;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (alertData.equals(AlertDialogActivity.this.alertData)) {
                                dialog.dismiss();
                                finish();
                            }
                        }
                    }, delay);
                }
            } else {
                finish();
            }
        } else if (dialog instanceof ThemeDialog) {
            ((ThemeDialog) dialog).clearButtonListeners();
        }
    }

    /**
     * Window flags are set before image loading so they are already in place whenever the dialog
     * appears.
     */
    protected void showAlert(AlertPayload alertData, Bundle bundle) {
        setWindowFlags();
        loadImageThenShow(alertData, bundle);
    }

    /**
     * Second stage after the image: loads the icon if the payload has one, then builds the dialog
     * with whatever image and icon are available.
     */
    protected void showAlertWithImage(final AlertPayload alertData, final Bundle bundle, final Bitmap image) {
        final String iconUrl = alertData.getIconUrl();
        if (TextUtils.isEmpty(iconUrl)) {
            showBuiltDialog(alertData, bundle, image, null);
        } else {
            SimpleImageTarget imageTarget = new SimpleImageTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, LoadSource source) {
                    pendingTargets.remove(this);
                    showBuiltDialog(alertData, bundle, image, bitmap);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    pendingTargets.remove(this);
                    showBuiltDialog(alertData, bundle, image, null);
                }
            };
            pendingTargets.add(imageTarget);
            ImageLoaderFactory.getInstance(this).load(iconUrl).into(imageTarget);
        }
    }

    protected void showBuiltDialog(AlertPayload alertData, Bundle bundle, Bitmap image, Bitmap icon) {
        showDialog(buildDialog(alertData, bundle, image, icon), alertData, bundle);
    }

    /**
     * Builds a NotificationDialog from the payload and returns it, or null when the dialog reports
     * no content.
     */
    protected Dialog buildDialog(AlertPayload alertData, Bundle bundle, Bitmap image, Bitmap icon) {
        Dialog d = null;
        final NotificationDialog dialog = new NotificationDialog(this);
        String title = alertData.getTitle();
        // Falls back to the activity's manifest label only when the title is empty and the alert
        // has a URL; if the label lookup fails, the theme's default title string is used.
        if (TextUtils.isEmpty(title) && alertData.hasUrl()) {
            try {
                title = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                title = getResources().getString(R.string.theme_dialog_title_def);
            }
        }
        dialog.setTitleText(title);
        dialog.setImages(icon, image);
        dialog.setMessageContent(alertData.getBodyHtml(), alertData.getBodyText());
        boolean hasButton = false;
        Intent intent;

        // The image click sends the default action URL when one exists; with none, the click
        // listener is set to null.
        intent = buildCallbackIntent(this, alertData, alertData.getDefaultActionUrl());
        dialog.setImageClickListener(intent != null ? createButtonListener(dialog, intent, 0, alertData) : null);

        // Alert-defined buttons are added neutral, secondary, then primary, each only when both
        // its label and its URL give an intent.
        intent = buildOptionalCallbackIntent(this, alertData, alertData.getBtn3Label(), alertData.getBtn3ActionUrl());
        if (intent != null) {
            dialog.setNeutralButton(alertData.getBtn3Label(), createButtonListener(dialog, intent, 3, alertData));
            hasButton = true;
        }
        intent = buildOptionalCallbackIntent(this, alertData, alertData.getBtn2Label(), alertData.getBtn2ActionUrl());
        if (intent != null) {
            dialog.setSecondaryButton(alertData.getBtn2Label(), createButtonListener(dialog, intent, 2, alertData));
            hasButton = true;
        }
        intent = buildOptionalCallbackIntent(this, alertData, alertData.getBtn1Label(), alertData.getBtn1ActionUrl());
        if (intent != null) {
            dialog.setPrimaryButton(alertData.getBtn1Label(), createButtonListener(dialog, intent, 1, alertData));
            hasButton = true;
        }
        // Labels here come from resources and are never blank, so only a missing URL or intent can
        // drop a fallback button.
        if (!hasButton) {
            // No button defined by the alert: fall back to default "cancel" and "show" buttons
            intent = buildOptionalCallbackIntent(this, alertData, getString(R.string.theme_btn_cancel), alertData.resolveUrl("/_close"));
            if (intent != null) {
                dialog.setSecondaryButton(getString(R.string.theme_btn_cancel), createButtonListener(dialog, intent, 2, alertData));
                hasButton = true;
            }
            intent = buildOptionalCallbackIntent(this, alertData, getString(R.string.theme_btn_show), alertData.getDefaultActionUrl());
            if (intent != null) {
                dialog.setPrimaryButton(getString(R.string.theme_btn_show), createButtonListener(dialog, intent, 1, alertData));
                hasButton = true;
            }
            // With no button at all the dialog becomes cancellable, and cancelling finishes the
            // activity through the listener set in showDialog.
            if (!hasButton) {
                dialog.setCancelable(true);
            }
        } else {
            // Alert-defined buttons make the dialog non-cancellable, so it closes only through a
            // button or the end time.
            dialog.setCancelable(false);
        }
        if (dialog.hasContent()) {
            d = dialog;
        }
        return d;
    }

    /**
     * First stage: loads the optional large image, then passes on to showAlertWithImage; with no
     * image URL it goes straight on with a null image.
     */
    protected void loadImageThenShow(final AlertPayload alertData, final Bundle bundle) {
        final String imageUrl = alertData.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            showAlertWithImage(alertData, bundle, null);
        } else {
            SimpleImageTarget imageTarget = new SimpleImageTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, LoadSource source) {
                    pendingTargets.remove(this);
                    showAlertWithImage(alertData, bundle, bitmap);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    pendingTargets.remove(this);
                    showAlertWithImage(alertData, bundle, null);
                }
            };
            pendingTargets.add(imageTarget);
            ImageLoaderFactory.getInstance(this).load(imageUrl).into(imageTarget);
        }
    }

    /**
     * Stores the payload before showing so the async callbacks can match against it; a null intent
     * or one without the payload extra finishes the activity.
     */
    protected void handleIntent(Intent intent) {
        boolean ok = false;
        if (intent != null && intent.hasExtra("com.welvelia.android.applicationmanager.alert.data")) {
            final Bundle b = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
            alertData = new AlertPayload(b);
            ok = true;
            showAlert(alertData, b);
        }
        if (!ok) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Dismisses the dialog so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * A new alert for a running activity replaces alertData, so pending image callbacks and timers
     * of the old alert no longer act.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStateNotSaved() {
        super.onStateNotSaved();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Click handler for dialog buttons and the image: sends the callback intent, closes the
     * dialog, then finishes the activity if its alert is still current.
     */
    public class AlertButtonListener implements View.OnClickListener {

        private final Logger logger = LoggerFactory.getLogger(AlertButtonListener.class);

        private final Intent intent;
        /**
         * Held softly so the listener does not keep the dialog strongly reachable.
         */
        private final SoftReference<ThemeDialog> dialogRef;
        private final int buttonType;

        protected final AlertPayload alertData;

        public AlertButtonListener(ThemeDialog dialog, Intent intent, int buttonType, AlertPayload alertData) {
            super();
            this.intent = intent;
            this.dialogRef = new SoftReference<ThemeDialog>(dialog);
            this.buttonType = buttonType;
            this.alertData = alertData;
        }

        @Override
        public void onClick(View view) {
            startService(intent);
            final ThemeDialog dialog = dialogRef.get();
            if (dialog != null) {
                // Listeners are cleared before dismissal so no further button on this dialog acts.
                dialog.clearButtonListeners();
                dialog.dismiss();
            }
            // Finish is posted rather than called, so it runs after the click handling returns,
            // and only if no newer alert has replaced this one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (alertData.equals(AlertDialogActivity.this.alertData)) {
                        AlertDialogActivity.this.finish();
                    }
                }
            });
        }
    }
}
