/*
 * Login form that collects a login, a password and a remember-me flag, and offers help,
 * forgotten-password and video links. The constructor configures input types and keyboard actions
 * and fills the discover text. Callers read values with getLogin, getPassword and
 * isRememberMeChecked, prefill them with setCredentials, and attach click handlers through the
 * set...Listener methods. Only the show-password checkbox is handled internally, and release
 * removes that handler along with every click handler.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.widget.SFRTextView;

import pt.meo.android.smarthome.R;

/**
 * Le screen de login
 */
public class LoginScreen extends BaseScreen {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(LoginScreen.class);

    // Champ pour le login
    private final EditText loginInput;
    private final EditText passwordInput;
    private final View loginHelpIcon;
    private final View passwordHelpIcon;
    private final CheckBox displayPasswordCheckBox;
    private final CheckBox rememberMeCheckBox;
    private final SFRTextView forgottenPasswordLink;
    private final Button validButton;
    private final SFRTextView showVideoButton;

    public LoginScreen(final Activity context, final LayoutInflater inflater, final ViewGroup container) {
        super(context, inflater, container, R.layout.login);

        final EditText loginEditText = (EditText) view.findViewById(R.id.login_value);
        this.loginInput = loginEditText;
        loginEditText.setHint(R.string.login_identifier_text);
        // The email-address variation asks for a keyboard suited to addresses, and IME_ACTION_NEXT
        // shows a Next key instead of Done.
        loginEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        loginEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.loginHelpIcon = view.findViewById(R.id.login_help_icon);

        final EditText passwordEditText = (EditText) view.findViewById(R.id.password_value);
        this.passwordInput = passwordEditText;
        passwordEditText.setHint(R.string.login_password_text);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The transformation method is set explicitly so the text starts masked; the checkbox
        // listener below swaps it.
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.passwordHelpIcon = view.findViewById(R.id.password_help_icon);

        this.displayPasswordCheckBox = (CheckBox) view.findViewById(R.id.display_password_checkbox);
        this.displayPasswordCheckBox.setVisibility(View.VISIBLE);
        this.displayPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                // A null transformation shows the password in clear text, and unchecking restores
                // the shared masking instance.
                if (checked) {
                    passwordInput.setTransformationMethod(null);
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        this.rememberMeCheckBox = (CheckBox) view.findViewById(R.id.remember_me_checkbox);
        this.validButton = (Button) view.findViewById(R.id.valider_button);
        this.forgottenPasswordLink = (SFRTextView) view.findViewById(R.id.forgotten_password_link);
        this.showVideoButton = (SFRTextView) view.findViewById(R.id.show_video_btn);

        final SFRTextView discoverText = (SFRTextView) view.findViewById(R.id.login_discover_text);
        final String callNumber = context.getString(R.string.call_center_number);
        // When call_center_number is empty, callContent stays empty, so the discover text has no
        // phone part. Otherwise the call sentence is formatted with the number and passed as the
        // second argument.
        String callContent = "";
        if(!TextUtils.isEmpty(callNumber)) {
            callContent = context.getString(R.string.login_discover_content_call, callNumber);
        }
        discoverText.setText(context.getString(R.string.login_discover_content, context.getString(R.string.url_web_site), callContent));
    }

    public String getLogin() {
        return loginInput.getText().toString();
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    public boolean isRememberMeChecked() {
        return rememberMeCheckBox.isChecked();
    }

    /**
     * setValidListener and setActionListener both set validButton's handler, so whichever runs
     * last wins.
     */
    public void setValidListener(final View.OnClickListener onClickListener) {
        validButton.setOnClickListener(onClickListener);
    }

    public void setForgottenPasswordListener(final View.OnClickListener onClickListener) {
        forgottenPasswordLink.setOnClickListener(onClickListener);
    }

    public void setHelpListener(final View.OnClickListener onClickListener) {
        loginHelpIcon.setOnClickListener(onClickListener);
        passwordHelpIcon.setOnClickListener(onClickListener);
    }

    /**
     * One listener serves three views, so it has to tell them apart by the clicked view, for
     * example by its id.
     */
    public void setActionListener(final View.OnClickListener actionListener) {
        validButton.setOnClickListener(actionListener);
        forgottenPasswordLink.setOnClickListener(actionListener);
        showVideoButton.setOnClickListener(actionListener);
    }

    public void clearPassword() {
        // Setting null empties the field.
        passwordInput.setText(null);
    }

    public void setCredentials(String login, String password, boolean rememberMe) {
        // A null login becomes an empty string, while the password is passed as given.
        loginInput.setText((login == null) ? "" : login);
        passwordInput.setText(password);
        rememberMeCheckBox.setChecked(rememberMe);
    }

    public void setShowVideoVisible(boolean visibility) {
        showVideoButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Detaches every handler so the views no longer hold the callers' listeners once the screen is
     * released.
     */
    @Override
    public void release() {
        super.release();
        displayPasswordCheckBox.setOnCheckedChangeListener(null);
        validButton.setOnClickListener(null);
        forgottenPasswordLink.setOnClickListener(null);
        showVideoButton.setOnClickListener(null);
        loginHelpIcon.setOnClickListener(null);
        passwordHelpIcon.setOnClickListener(null);
    }
}
