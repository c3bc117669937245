/*
 * Two-step password recovery form: step one takes a login and sends it, and step two lets the user
 * pick one recovery channel from radio buttons built by setChoices, then validate it. Button
 * clicks are only forwarded to the ForgottenPasswordListener set with setListener. The caller
 * moves between steps with showStep, and the constructor starts on step one. release detaches all
 * three click handlers and drops the listener.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvelia.android.homescope.model.PasswordRecovery;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import pt.meo.android.smarthome.R;

public class ForgottenPasswordScreen extends BaseScreen {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ForgottenPasswordScreen.class);

    /**
     * Callbacks for the three actions. onValidate gets the current login text and the selected
     * recovery, which is null when no choice is checked.
     */
    public interface ForgottenPasswordListener {
        public void onHelp();
        public void onSend(String login);
        public void onValidate(String login, PasswordRecovery recovery);
    }

    private final View stepOneGroup;
    private final EditText loginInput;
    private final Button sendButton;
    private final View helpIcon;

    private final View stepTwoGroup;
    private final RadioGroup choiceGroup;
    private final Button validButton;

    private ForgottenPasswordListener listener;

    public ForgottenPasswordScreen(Activity activity, LayoutInflater inflater, ViewGroup parent) {
        super(activity, inflater, parent, R.layout.forgotten_password);

        // Page title
        final TextView forgotPasswordStep1Text = (TextView) view.findViewById(R.id.forgot_password_step_1_text);
        // The header is a format string filled with the app name resource.
        forgotPasswordStep1Text.setText(this.activity.getString(R.string.forgot_password_header_step1, this.activity.getString(R.string.activity_name)));

        // Login input
        this.loginInput = (EditText) view.findViewById(R.id.login_value);
        this.loginInput.setHint(R.string.login_identifier_text);

        // Send button
        this.sendButton = (Button) view.findViewById(R.id.send_btn);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click handler copies listener to a local so the null check and the call
                // use the same value. After release they never fire.
                final ForgottenPasswordListener current = listener;
                if(current != null) {
                    current.onSend(loginInput.getText().toString());
                }
            }
        });

        // Help icon
        this.helpIcon = view.findViewById(R.id.login_help_icon);
        this.helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ForgottenPasswordListener current = listener;
                if(current != null) {
                    current.onHelp();
                }
            }
        });

        // Group select choice and other info
        this.stepOneGroup = view.findViewById(R.id.group_step_1);
        this.stepTwoGroup = view.findViewById(R.id.group_step_2);

        // Choices
        this.choiceGroup = (RadioGroup) view.findViewById(R.id.choices_radio_group);

        // Validate button
        this.validButton = (Button) view.findViewById(R.id.valid_btn);
        this.validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ForgottenPasswordListener current = listener;
                if(current != null) {
                    // The login text is sent again alongside the choice, so the content of
                    // loginInput still matters on step two even though step one is hidden.
                    current.onValidate(loginInput.getText().toString(), getSelectedChoice());
                }
            }
        });

        showStep(1);
    }

    /**
     * Maps the checked radio button back to its model object through the tag set in setChoices. An
     * id of -1 means nothing is checked and gives null.
     */
    private PasswordRecovery getSelectedChoice() {
        PasswordRecovery choice = null;
        final int checkedChoiceId = this.choiceGroup.getCheckedRadioButtonId();
        if(checkedChoiceId != -1) {
            RadioButton checkedRadioButton = (RadioButton) view.findViewById(checkedChoiceId);
            choice = (PasswordRecovery) checkedRadioButton.getTag();
        }
        return choice;
    }

    /**
     * Only 2 selects step two; any other value, such as 0 or 3, shows step one.
     */
    public void showStep(int step) {
        if(step == 2) {
            stepOneGroup.setVisibility(View.GONE);
            stepTwoGroup.setVisibility(View.VISIBLE);
        } else {
            stepOneGroup.setVisibility(View.VISIBLE);
            stepTwoGroup.setVisibility(View.GONE);
        }
    }

    public void setListener(ForgottenPasswordListener listener) {
        this.listener = listener;
    }

    public void setLogin(String login) {
        loginInput.setText(login);
    }

    /**
     * Removes every existing radio button first, so repeated calls replace the choices instead of
     * adding to them. Each label is the channel's format string filled with the address, and the
     * PasswordRecovery is stored as the tag so getSelectedChoice can recover it.
     */
    public void setChoices(List<PasswordRecovery> choices) {
        choiceGroup.removeAllViews();
        for(PasswordRecovery choice : choices) {
            RadioButton rb = (RadioButton) LayoutInflater.from(activity).inflate(R.layout.forgotten_password_choice, choiceGroup, false);
            rb.setText(activity.getString(choice.getChannel().getLabelRes(), choice.getAddress()));
            rb.setTag(choice);
            choiceGroup.addView(rb);
        }
    }

    /**
     * Clearing the handlers as well as the listener means clicks after release do nothing and the
     * screen no longer references the caller.
     */
    @Override
    public void release() {
        super.release();
        sendButton.setOnClickListener(null);
        helpIcon.setOnClickListener(null);
        validButton.setOnClickListener(null);
        listener = null;
    }
}
