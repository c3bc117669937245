/*
 * Builds the account settings screen from the settings_application layout and moves values between
 * its widgets and the caller. bindAccount fills the login, password and three check boxes, and the
 * getters read them back as text or booleans. Edits go to a single ViewListener, whose
 * onViewSelected receives the widget that a click, an editor action or a focus loss came from. The
 * show-password box works from construction on. The other handlers exist only between a
 * setListener call with a non-null listener and release or setListener(null).
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelia.android.homescope.util.KeyboardUtils;
import com.welvelia.android.homescope.view.screen.control.ViewListener;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class AccountSettingsView extends BaseScreen implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private static final Logger logger = LoggerFactory.getLogger(AccountSettingsView.class);

    private final TextView loginView;
    private final EditText loginInput;
    private final EditText passwordInput;
    private final CheckBox autoConnectCheckBox;
    private final CheckBox vibrateCheckBox;
    private final CheckBox tsCheckBox;
    /**
     * Wired in the constructor rather than in setListener, so it toggles the masking even when no
     * ViewListener is set.
     */
    private final CheckBox displayPasswordCheckBox;

    private ViewListener listener;

    
    public AccountSettingsView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbarManager) {
        super(activity, inflater, container, R.layout.settings_application, toolbarManager);

        loginView = (TextView) view.findViewById(R.id.account_login_text_view);
        loginInput = (EditText) view.findViewById(R.id.account_login);
        passwordInput = (EditText) view.findViewById(R.id.account_password);
        autoConnectCheckBox = (CheckBox) view.findViewById(R.id.account_auto_connect);
        vibrateCheckBox = (CheckBox) view.findViewById(R.id.other_settings_vibrate);
        tsCheckBox = (CheckBox) view.findViewById(R.id.settings_application_other_settings_ts_cb);
        displayPasswordCheckBox = (CheckBox) view.findViewById(R.id.display_password_checkbox);

        displayPasswordCheckBox.setVisibility(View.VISIBLE);

        displayPasswordCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if ( isChecked){
                            // A null transformation method shows the password as typed; unchecking
                            // restores the shared PasswordTransformationMethod so the characters
                            // are masked again.
                            passwordInput.setTransformationMethod(null);
                        }else{
                            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                });
    }

    public void setListener(ViewListener listener) {
        this.listener = listener;
        // Each widget gets this object as handler only when a listener is given; passing null
        // detaches them, so no focus, editor or click event reaches the callbacks below.
        loginInput.setOnFocusChangeListener(listener != null ? this : null);
        loginInput.setOnEditorActionListener(listener != null ? this : null);
        passwordInput.setOnFocusChangeListener(listener != null ? this : null);
        passwordInput.setOnEditorActionListener(listener != null ? this : null);
        autoConnectCheckBox.setOnClickListener(listener != null ? this : null);
        vibrateCheckBox.setOnClickListener(listener != null ? this : null);
        tsCheckBox.setOnClickListener(listener != null ? this : null);
    }

    /**
     * setChecked changes the state without a click, so the OnClickListener set in setListener does
     * not fire and the listener is not told about this change.
     */
    public void setTsChecked(boolean checked){
        tsCheckBox.setChecked(checked);
    }

    public void bindAccount(boolean editableLogin, String displayedLogin, String login, String password, boolean autoConnect, boolean vibrate, boolean track) {
        // Set in both modes, so getPassword returns it even while the field is hidden.
        passwordInput.setText(password);
        passwordInput.setVisibility(editableLogin ? View.VISIBLE : View.GONE);
        displayPasswordCheckBox.setVisibility(editableLogin ? View.VISIBLE : View.GONE);
        // Editable mode shows the login and password fields and the show-password box and hides
        // the read-only label; the other mode does the reverse and shows displayedLogin. A null
        // login or displayedLogin is shown as an empty string.
        if (editableLogin) {
            loginInput.setVisibility(View.VISIBLE);
            loginInput.setText( login == null ? "" : login);

            passwordInput.setVisibility(View.VISIBLE);
            displayPasswordCheckBox.setVisibility(View.VISIBLE);

            loginView.setVisibility(View.GONE);
        }else{
            loginInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            displayPasswordCheckBox.setVisibility(View.GONE);

            loginView.setVisibility(View.VISIBLE);
            loginView.setText( displayedLogin == null ? "" : displayedLogin);
        }

        autoConnectCheckBox.setChecked(autoConnect);
        vibrateCheckBox.setChecked(vibrate);
        tsCheckBox.setChecked(track);
    }

    /**
     * Reads the input field even in read-only mode, where bindAccount has hidden it and left its
     * text unchanged.
     */
    public String getLogin() {
        return loginInput.getText().toString();
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    public boolean isAutoConnect() {
        return autoConnectCheckBox.isChecked();
    }

    public boolean isVibrate() {
        return vibrateCheckBox.isChecked();
    }

    public boolean isTs(){
        return tsCheckBox.isChecked();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onViewSelected(v);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_ACTION_DONE, or any call carrying a key event such as Enter on a hardware keyboard,
        // hides the keyboard and reports the field. Returning true consumes the action; other
        // actions with no key event return false and keep their default handling.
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
        // Only losing focus counts, so moving from the login field to the password field reports
        // the login field.
        if (!hasFocus) {
            if (listener != null) {
                listener.onViewSelected(v);
            }
        }
    }

    @Override
    public void release() {
        // After the base release, the listener and every handler are dropped, including the
        // show-password one set in the constructor, so the widgets no longer call back into this
        // screen.
        super.release();

        this.listener = null;

        loginInput.setOnFocusChangeListener(null);
        loginInput.setOnEditorActionListener(null);

        passwordInput.setOnFocusChangeListener(null);
        passwordInput.setOnEditorActionListener(null);

        autoConnectCheckBox.setOnClickListener(null);
        vibrateCheckBox.setOnClickListener(null);
        tsCheckBox.setOnClickListener(null);

        displayPasswordCheckBox.setOnCheckedChangeListener(null);
    }
}
