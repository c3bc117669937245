/*
 * Shows a translucent survey invitation with two highlighted messages and a participate button
 * whose click is forwarded to an NpsListener. show() arms a five-second timeout that dismisses the
 * dialog if it is still showing and its Activity is not finishing. Every dismissal goes through
 * dismiss(), which reports a timeout or plain dismiss event unless onDismissClicked marked it as a
 * user dismissal, then drops the pending timeout and the listener. The Handler binds to the looper
 * of the thread that builds the dialog.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.theme.helper.ThemeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpsDialog extends Dialog {
    private static final Logger log = LoggerFactory.getLogger(NpsDialog.class);

    Handler handler = new Handler();
    private NpsListener listener;
    private Context context;

    private TimeoutRunnable timeoutTask = new TimeoutRunnable();
    /**
     * Delay in milliseconds before the timeout fires; 5 * 1000 = 5000, and 0 stops show() from
     * posting it.
     */
    private int timeoutMillis = 5 * 1000;
    /**
     * timedOut and dismissedByUser decide which event dismiss() reports; a user dismissal reports
     * nothing.
     */
    private boolean timedOut = false;
    private boolean dismissedByUser = false;


    public NpsDialog(Context context) {
        this(context, R.style.Theme_SFR_Dialog_Translucent);
        // Both constructors set context. dismiss() and the timeout both cast it to Activity,
        // so it must be an Activity.
        this.context = context;
    }

    public NpsDialog(Context context, final int theme) {
        super(context, theme);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window w = getWindow();
        if (null != w) {
            w.setWindowAnimations(R.style.Theme_SFR_NPS_Animation);
        }
        
        setContentView(R.layout.theme_nps_popup_dialog);

        setCancelable(true);

        bindMessages(context);

        findViewById(R.id.theme_nps_popup_content_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (null != listener) {
					listener.onParticipate(NpsDialog.this);
				}
			}
		});

        // Cancel-on-touch-outside is turned on 500 ms after construction rather than immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setCanceledOnTouchOutside(true);
            }
        }, 500);
    }

    /*
     * Mettre en forme et injecter les sous parties des messages.
     */
    private void bindMessages(final Context context) {
        int stringWithHighlightId = R.string.theme_nps_popup_message_1;
        
        // The highlight colour is turned into a hex string and formatted into both string
        // resources before HTML parsing, so each resource must take it as its format argument.
        int highlightColor = ContextCompat.getColor(context, R.color.theme_color_nps_text_highlight);
        String highlightColorHex = ThemeUtils.toHexColor(highlightColor);
        
        // Premier message
        TextView tv = (TextView)findViewById(R.id.theme_nps_popup_message_1);
        tv.setText(Html.fromHtml(context.getString(stringWithHighlightId, highlightColorHex)));
        
        // Deuxième message
        stringWithHighlightId = R.string.theme_nps_popup_message_2;
        tv = (TextView)findViewById(R.id.theme_nps_popup_message_2);
        tv.setText(Html.fromHtml(context.getString(stringWithHighlightId, highlightColorHex)));
    }
    
    private final class TimeoutRunnable implements Runnable {
    	private final Logger log = LoggerFactory.getLogger(TimeoutRunnable.class);

        @Override
        public void run() {
            // Skips the dismissal if the dialog was already closed or the Activity is finishing,
            // since the delayed post can outlive both.
            if (NpsDialog.this.isShowing() && !((Activity) NpsDialog.this.context).isFinishing()) {
                NpsDialog.this.onTimeout();
            }
        };
    }

    public void onTimeout() {
        timedOut = true;
        dismiss();
    }

    public void setListener(NpsListener listener) {
        this.listener = listener;
    }
    
    public interface NpsListener {
    	void onParticipate(NpsDialog dialog);
	}
    
	public void onDismissClicked() {
	    dismissedByUser = true;
	    dismiss();
	}
	

    @Override
    public void dismiss() {
        super.dismiss();

        Application application = ((Activity) this.context).getApplication();
        // Back-key and outside-touch cancels also end up here, so they are reported as a plain
        // dismiss unless the timeout fired first.
        if (!dismissedByUser) {
            if (timedOut) {
                AppReporter.reportNpsEvent(application, SeaTypes.NpsEvent.TIMEOUT_PARTICIPATE_TOAST);
            } else {
                AppReporter.reportNpsEvent(application, SeaTypes.NpsEvent.DISMISS_PARTICIPATE_TOAST);
            }
        }

        // Removing the callback keeps a pending timeout from firing after the dialog is gone.
        handler.removeCallbacks(timeoutTask);

        View view = findViewById(R.id.theme_nps_popup_content_btn);
        if (view != null) {
            view.setOnClickListener(null);
        }

        listener = null;
        findViewById(R.id.theme_nps_popup_content_btn).setOnClickListener(null);
    }

    @Override
    public void show() {
        // The timeout is counted from each call to show(); dismiss() removes it again.
        if (timeoutMillis != 0) {
            handler.postDelayed(timeoutTask, timeoutMillis);
        }

        super.show();
    }

}
