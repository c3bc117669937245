package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welvelia.android.manager.alerting.AlertingPreferences;
import com.welvelia.android.sea.update.model.data.UpdateInfo;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code NotificationScreen} extends {@link BaseScreen} to display the notification settings: a global switch,
 * a basic alert check box and one check box per notification channel.
 */
public class NotificationScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationScreen.class);

    protected final Context context;
    protected final LayoutInflater inflater;
    protected final SwitchCompat switchView;
    protected final CheckBox basicAlertCheckBox;

    final ViewGroup channelLayout;
    final ArrayList<CheckBox> channelBoxes = new ArrayList<>();

    protected ChannelListener channelListener = null;

    public NotificationScreen(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager manager) {
        super(activity, inflater, container, R.layout.theme_notification_screen, manager);

        this.inflater = inflater;
        this.context = container.getContext();

        this.switchView = (SwitchCompat) this.view.findViewById(R.id.theme_notification_switch);
        // The switch and the basic alert box both start from the same stored preference.
        this.switchView.setChecked(AlertingPreferences.isAlertingEnabled(this.context));
        // Saves the preference and enables or disables the basic box and every channel box. The
        // basic box listener sets the switch back, and setChecked with an unchanged value fires no
        // listener, which ends the exchange.
        this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlertingPreferences.setAlertingEnabled(context, isChecked);
                basicAlertCheckBox.setEnabled(isChecked);
                for (CheckBox box : channelBoxes) {
                    box.setEnabled(isChecked);
                }
                if (isChecked) {
                    // isChecked is true in this branch, so this checks the basic box.
                    basicAlertCheckBox.setChecked(switchView.isChecked());
                }
            }
        });

        this.basicAlertCheckBox = (CheckBox) this.view.findViewById(R.id.theme_notification_basic_alert_checkbox);
        this.basicAlertCheckBox.setChecked(AlertingPreferences.isAlertingEnabled(this.context));
        this.basicAlertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the basic box turns the switch off, which saves the preference and
                // disables every box, this one included.
                switchView.setChecked(isChecked);
            }
        });

        this.channelLayout = (ViewGroup) this.view.findViewById(R.id.theme_notification_channel_layout);
    }

    /**
     * Method used to specify a {@link ChannelListener} to handle channel selection change.
     *
     * @param listener  Listener to add, uses null value as a reset argument.
     */
    public void setChannelListener(ChannelListener listener) {
        this.channelListener = listener;
    }

    /**
     * Method used to set the available list of notification channels.
     *
     * @param channels  List of {@link UpdateInfo} notification channel models.
     */
    public void setChannels(List<UpdateInfo> channels) {
        // Start by clearing any present channel list item
        this.channelLayout.removeAllViews();
        this.channelBoxes.clear();

        // If defined, use current list to create and display notification channel selection views
        if (channels != null && channels.size() > 0) {
            // Channels whose id starts with "TECH_" get no box; a null id is kept.
            for (UpdateInfo info : channels) {
                // Skip technical channels
                if (info.id != null && info.id.startsWith("TECH_")) {
                    continue;
                }

                // Create channel view
                CheckBox checkBox = (CheckBox) this.inflater.inflate(R.layout.theme_notification_channel, this.channelLayout, false);

                // Add it to the channel container view
                this.channelLayout.addView(checkBox);

                // Set up channel details from current object
                checkBox.setChecked(info.selected);
                checkBox.setTag(info);
                checkBox.setText(info.label);
                // The listener is attached only after the initial setChecked above, so building
                // the list does not notify channelListener.
                this.channelBoxes.add(checkBox);

                // Attach state listener for user action
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        UpdateInfo info = (UpdateInfo) buttonView.getTag();
                        if (info != null) {
                            // Writes the selection back into the UpdateInfo the caller passed in,
                            // so the caller's list tracks the boxes.
                            info.selected = isChecked;
                        }

                        // Notify the listener, if any, of each change
                        if (channelListener != null) {
                            // Called for every change, including those caused by resetChannels.
                            channelListener.onChannelChanged();
                        }
                    }
                });
            }
        }
    }

    public void resetChannels() {
        if (this.channelBoxes != null) {
            for (CheckBox box : this.channelBoxes) {
                UpdateInfo info = (UpdateInfo) box.getTag();
                if (info != null) {
                    // Each box whose state changes here updates its UpdateInfo and notifies
                    // channelListener through its own listener.
                    box.setChecked(info.defaultSelected);
                }
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

    public interface ChannelListener {

        /**
         * Called when the selection of a channel has changed.
         */
        void onChannelChanged();
    }
}
