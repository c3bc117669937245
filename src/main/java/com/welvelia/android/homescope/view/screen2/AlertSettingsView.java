/*
 * Builds the alert settings screen from the settings_alert layout: two phone numbers with SMS,
 * outcall and MMS toggles each, two email fields and a push check box. bindAlert copies an
 * AlertConfig and the push flag into the widgets. The getters read back the texts and the push
 * state, and no getter exposes the toggle states. Every edit goes to one ViewListener as the
 * widget that was clicked, confirmed or left. Handlers are attached only while a non-null listener
 * is set.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.util.KeyboardUtils;
import com.welvelia.android.homescope.view.screen.control.ViewListener;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class AlertSettingsView extends BaseScreen implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private static final Logger logger = LoggerFactory.getLogger(AlertSettingsView.class);

    /**
     * Shown by bindAlert only for accounts that are not homescope accounts, and hidden otherwise.
     */
    private final View alertNotHomescopeView;
    private final EditText msisdn1Input;
    private final ToggleButton msisdn1SmsToggle;
    private final ToggleButton msisdn1OutcallToggle;
    private final ToggleButton msisdn1MmsToggle;
    private final EditText msisdn2Input;
    private final ToggleButton msisdn2SmsToggle;
    private final ToggleButton msisdn2OutcallToggle;
    private final ToggleButton msisdn2MmsToggle;
    private final EditText email1Input;
    private final EditText email2Input;
    private final CheckBox pushCheckBox;

    private ViewListener listener;

    
    public AlertSettingsView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbarManager) {
        super(activity, inflater, container, R.layout.settings_alert, toolbarManager);

        alertNotHomescopeView = view.findViewById(R.id.alert_not_homescope);

        msisdn1Input = (EditText) view.findViewById(R.id.msisdn_1);
        msisdn1SmsToggle = (ToggleButton) view.findViewById(R.id.msisdn_type_1_sms);
        msisdn1OutcallToggle = (ToggleButton) view.findViewById(R.id.msisdn_type_1_outcall);
        msisdn1MmsToggle = (ToggleButton) view.findViewById(R.id.msisdn_type_1_mms);

        msisdn2Input = (EditText) view.findViewById(R.id.msisdn_2);
        msisdn2SmsToggle = (ToggleButton) view.findViewById(R.id.msisdn_type_2_sms);
        msisdn2OutcallToggle = (ToggleButton) view.findViewById(R.id.msisdn_type_2_outcall);
        msisdn2MmsToggle = (ToggleButton) view.findViewById(R.id.msisdn_type_2_mms);

        // Hidden from the start, yet bindAlert still sets their checked state and setListener
        // still wires them, so an MMS type is kept in the toggle even though it cannot be seen or
        // clicked.
        msisdn1MmsToggle.setVisibility(View.GONE);
        msisdn2MmsToggle.setVisibility(View.GONE);

        email1Input = (EditText) view.findViewById(R.id.email_1);
        email2Input = (EditText) view.findViewById(R.id.email_2);

        pushCheckBox = (CheckBox) view.findViewById(R.id.alert_push);

        // Both email hints are the same string, formed by putting the mail_domain resource into
        // the settings_alerts_warnings_email_hint format.
        email1Input.setHint(this.activity.getString(R.string.settings_alerts_warnings_email_hint, this.activity.getString(R.string.mail_domain)));
        email2Input.setHint(this.activity.getString(R.string.settings_alerts_warnings_email_hint, this.activity.getString(R.string.mail_domain)));
    }

    /**
     * The first number's text, the emails and push are always bound. For a homescope account, the
     * number types and the second number are not touched, and alertNotHomescopeView is hidden.
     */
    public void bindAlert(StateFlags stateFlags, AlertConfig alert, boolean pushStatus) {
        msisdn1Input.setText(alert.getMsisdn1());

        if (!stateFlags.isHomescopeAccount()) {
            // A toggle is checked only when the stored type equals its own constant, so at most
            // one per number ends up checked. A type matching none of the three leaves all of them
            // unchecked.
            msisdn1SmsToggle.setChecked(alert.getMsisdn1Type() == AlertConfig.MsisdnType.SMS);
            msisdn1OutcallToggle.setChecked(alert.getMsisdn1Type() == AlertConfig.MsisdnType.OUTCALL);
            msisdn1MmsToggle.setChecked(alert.getMsisdn1Type() == AlertConfig.MsisdnType.MMS);

            msisdn2Input.setText(alert.getMsisdn2());
            msisdn2SmsToggle.setChecked(alert.getMsisdn2Type() == AlertConfig.MsisdnType.SMS);
            msisdn2OutcallToggle.setChecked(alert.getMsisdn2Type() == AlertConfig.MsisdnType.OUTCALL);
            msisdn2MmsToggle.setChecked(alert.getMsisdn2Type() == AlertConfig.MsisdnType.MMS);

            alertNotHomescopeView.setVisibility(View.VISIBLE);
        }else{
            alertNotHomescopeView.setVisibility(View.GONE);
        }

        email1Input.setText(alert.getEmail1());
        email2Input.setText(alert.getEmail2());

        pushCheckBox.setChecked(pushStatus);
    }

    public void setListener(ViewListener listener) {
        this.listener = listener;
        // Same rule for all eleven widgets: this object becomes the focus, editor or click handler
        // only when listener is non-null, and null detaches it.
        msisdn1Input.setOnFocusChangeListener(listener != null ? this : null);
        msisdn2Input.setOnFocusChangeListener(listener != null ? this : null);
        email1Input.setOnFocusChangeListener(listener != null ? this : null);
        email2Input.setOnFocusChangeListener(listener != null ? this : null);

        msisdn1Input.setOnEditorActionListener(listener != null ? this : null);
        msisdn2Input.setOnEditorActionListener(listener != null ? this : null);
        email1Input.setOnEditorActionListener(listener != null ? this : null);
        email2Input.setOnEditorActionListener(listener != null ? this : null);

        msisdn1SmsToggle.setOnClickListener(listener != null ? this : null);
        msisdn1OutcallToggle.setOnClickListener(listener != null ? this : null);
        msisdn1MmsToggle.setOnClickListener(listener != null ? this : null);

        msisdn2SmsToggle.setOnClickListener(listener != null ? this : null);
        msisdn2OutcallToggle.setOnClickListener(listener != null ? this : null);
        msisdn2MmsToggle.setOnClickListener(listener != null ? this : null);

        pushCheckBox.setOnClickListener(listener != null ? this : null);
    }

    /**
     * The getters return the fields' current text, including edits not yet reported to the
     * listener.
     */
    public String getMsisdn1() {
        return msisdn1Input.getText().toString();
    }

    public String getMsisdn2() {
        return msisdn2Input.getText().toString();
    }

    public String getEmail1() {
        return email1Input.getText().toString();
    }

    public String getEmail2() {
        return email2Input.getText().toString();
    }

    public boolean isPushEnabled() {
        return pushCheckBox.isChecked();
    }


    @Override
    public void onClick(View v) {
        // Toggle and push clicks arrive after the widget has changed state, so the listener can
        // read the new checked state from the view it receives.
        if (listener != null) {
            listener.onViewSelected(v);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, or any call carrying a key event, hides the keyboard and reports the field, and
        // returning true consumes the action. Other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || event != null) {
            KeyboardUtils.hideKeyboard(v);
            if (listener != null) {
                listener.onViewSelected(v);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only focus loss is reported, so a number or email field is passed on once the user moves
        // away from it.
        if (!hasFocus) {
            if (listener != null) {
                listener.onViewSelected(v);
            }
        }
    }

    @Override
    public void release() {
        // Clears the listener and detaches every handler that setListener may have set, so no
        // widget calls back into this screen after release.
        super.release();

        this.listener = null;

        msisdn1Input.setOnFocusChangeListener(null);
        msisdn2Input.setOnFocusChangeListener(null);
        email1Input.setOnFocusChangeListener(null);
        email2Input.setOnFocusChangeListener(null);

        msisdn1Input.setOnEditorActionListener(null);
        msisdn2Input.setOnEditorActionListener(null);
        email1Input.setOnEditorActionListener(null);
        email2Input.setOnEditorActionListener(null);

        msisdn1SmsToggle.setOnClickListener(null);
        msisdn1OutcallToggle.setOnClickListener(null);
        msisdn1MmsToggle.setOnClickListener(null);

        msisdn2SmsToggle.setOnClickListener(null);
        msisdn2OutcallToggle.setOnClickListener(null);
        msisdn2MmsToggle.setOnClickListener(null);

        pushCheckBox.setOnClickListener(null);
    }
}
