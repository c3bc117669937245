/*
 * Shows a non-cancelable dialog after an uncaught error. Its message comes from the launching
 * intent's "extraKeyMessage" extra, or the theme default when that extra is missing or empty. The
 * Close button and a 30-second timer both dismiss the dialog and finish the activity. When the
 * boolean extra "uea_bkb_st" is true, repeated taps on the message view replace this dialog with a
 * second one built by showError. That second dialog carries the stack trace of the serializable
 * "extraKeyThrowable" extra.
 */
package com.welvelia.android.theme.common.activity;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.drawing.LogUtils;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activité chargée de la d'exception non capturée dans l'application
 *
 */
public class UncaughtExceptionActivity extends Activity {

    private static final Logger LOG = LoggerFactory.getLogger(UncaughtExceptionActivity.class);

    /**
     * Builds the same kind of dialog as onCreate but appends the stack trace after a blank line.
     * It makes the message view scrollable so a long trace can be read inside the popup.
     */
    private void showError(Throwable uncaughtException) {
        final SimpleProgressDialog dialog;

        dialog = new SimpleProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.theme_uncaught_exception_title);
        dialog.setMessage(getString(R.string.theme_uncaught_exception_message) + "\n\n" + LogUtils.stackTraceToString(uncaughtException));
        ((TextView) dialog.findViewById(R.id.theme_popup_dialog_message)).setMovementMethod(new ScrollingMovementMethod());
        dialog.setNegativeButton(R.string.theme_btn_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent;
        Boolean isReport;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_uncaught_exception_activity);

        // création d'une boite de dialogue pour permettre à l'utilisatuer de fermer l'application
        final SimpleProgressDialog dialog;

        dialog = new SimpleProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.theme_uncaught_exception_title);

        intent = getIntent();
        // si aucun message n'est défini, on utilise le message par défaut (du thème)
        // sinon, le message défini par l'application au travers du extraKeyMessage
        String defaultMessage = getString(R.string.theme_uncaught_exception_message);
        String message = defaultMessage;
        // TextUtils.isEmpty treats both a missing extra (null) and an empty string as absent, so
        // either case keeps the theme default message.
        if(intent != null && !TextUtils.isEmpty(intent.getStringExtra("extraKeyMessage"))) {
            message = intent.getStringExtra("extraKeyMessage");
        }
        dialog.setMessage(message);

        dialog.setNegativeButton(R.string.theme_btn_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();

        // si l'activité est lancée en mode report alors on permet l'affichage du détail de l'exception, sinon , on ne fait rien
        isReport = false;
        if (intent != null) {
            // A missing extra reads as false, so the tap handler is only installed when the
            // launcher asked for report mode.
            isReport = intent.getBooleanExtra("uea_bkb_st", false);
        }

        if (isReport) {
            try {
                if (intent != null) {
                    // If the extra is absent this is null, and taps then only reset the counter.
                    // Any exception raised while setting up the handler is caught below, leaving
                    // the plain dialog in place.
                    final Throwable uncaughtException = (Throwable) intent.getSerializableExtra("extraKeyThrowable");

                    LogUtils.logDebugArgs(LOG, "onCreate uncaughtException={}", uncaughtException, uncaughtException);
                    final View viewMessage = dialog.findViewById(R.id.theme_popup_dialog_message);
                    if (viewMessage != null) {
                        viewMessage.setOnTouchListener(new View.OnTouchListener() {
                            // Counts ACTION_DOWN events across touches. Downs one to five raise it
                            // from 0 to 5. On the sixth down the count equals 5, so the trace
                            // dialog opens and the count restarts at 0 before being incremented to
                            // 1.
                            int tapCount = 0;

                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                switch (motionEvent.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        if (tapCount == 5) {
                                            if (uncaughtException != null) {
                                                dialog.dismiss();
                                                showError(uncaughtException);
                                            }
                                            tapCount = 0;
                                        }
                                        tapCount++;
                                        break;
                                    case MotionEvent.ACTION_CANCEL:
                                    default:
                                        break;
                                }
                                // Returning false leaves the touch unconsumed, so the view's own
                                // handling still runs.
                                return false;
                            }
                        });
                    } // fin if viewMessage != null
                } // fin if intent != null
            }
            catch (Exception e) {
                // no op
            }
        } // fin isReport

        // on démarre le timer
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timer is posted whether or not the trace dialog was opened. The activity
                // therefore finishes 30 s after creation in either case.
                dialog.dismiss();
                finish();
            }
        }, 30000);
    }

}
