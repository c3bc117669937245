/*
 * Shows the reset explanation with a keep-credentials switch and turns a click on the reset button
 * into one onReset(keepCredentials) call. The text, switch and button are looked up once in the
 * constructor. The click handler reads the switch at click time and forwards to whatever
 * ResetListener is set then. release() drops that listener and the click handler.
 */
package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.SFRSwitch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(ResetScreen.class);
    private final TextView resetText;
    private ResetListener resetListener;
    private final SFRSwitch keepCredentialsSwitch;
    private final View resetButton;

    public interface ResetListener {
        public void onReset(boolean keepCredentials);
    }

    public ResetScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager themeController) {
        super(activity, inflater, parent, R.layout.theme_reset_screen, themeController);
        resetText = (TextView)view.findViewById(R.id.theme_reset_text);
        // The three fragments are passed as format arguments to the theme_reset_text string, so
        // their order must match its placeholders.
        resetText.setText(activity.getString(R.string.theme_reset_text,
                activity.getString(R.string.theme_reset_text_starter),
                activity.getString(R.string.theme_reset_text_follower),
                activity.getString(R.string.theme_reset_text_end)));
        keepCredentialsSwitch = (SFRSwitch)view.findViewById(R.id.theme_reset_keep_credentials);
        resetButton = view.findViewById(R.id.theme_help_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A hidden switch counts as off: visible and checked gives true, but a checked
                // switch set to GONE or INVISIBLE gives false.
                boolean keepCredentials = keepCredentialsSwitch.getVisibility() == View.VISIBLE && keepCredentialsSwitch.isChecked();
                if ( resetListener != null ) {
                    resetListener.onReset(keepCredentials);
                }
            }
        });

    }

    /**
     * This overload takes a ResetListener and is separate from the inherited setListener for
     * detach events.
     */
    public void setListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    @Override
    public void release() {
        super.release();
        resetListener = null;
        resetButton.setOnClickListener(null);
    }
}
