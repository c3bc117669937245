package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code ReportScreen} extends {@link BaseScreen} with the goal of displaying a "send" button.
 */
public class ReportScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(ReportScreen.class);

    private final View sendView;

    private ReportScreen.SendListener sendListener;

    public ReportScreen(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager manager) {
        super(activity, inflater, container, R.layout.theme_report_screen, manager);

        // Initialize reference to the send button for later use
        this.sendView = view.findViewById(R.id.theme_report_send);
        // The listener reads sendListener at click time, so setSendListener can change or clear
        // the target at any moment. A tap with no listener set does nothing.
        this.sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendListener != null) {
                    sendListener.onSend();
                }
            }
        });
    }

    /**
     * Method used to specify a {@link SendListener} to handle user send action.
     *
     * @param listener  Listener to add, uses null value as a reset argument.
     */
    public void setSendListener(SendListener listener) {
        this.sendListener = listener;
    }

    @Override
    public void release() {
        super.release();

        // Clearing both references means neither the caller's listener nor the button keeps this
        // screen referenced after release.
        this.sendListener = null;
        this.sendView.setOnClickListener(null);
    }

    public interface SendListener {

        /**
         * Called when the user taps the send button.
         */
        void onSend();
    }
}
