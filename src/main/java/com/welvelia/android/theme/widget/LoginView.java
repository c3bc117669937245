/*
 * A login form widget that inflates its layout into itself, takes an optional background, logo and
 * title from XML attributes, and turns user actions into AccountProviderListener calls for the
 * current accountProvider. Typed credentials are checked for blanks before
 * onProviderLoginCredentials is called. Picking an entry from the login input's adapter calls
 * onProviderLogin, and the help link, the discover link and the list of other providers each
 * forward to their own listener method. setConnecting switches the form between editable and busy,
 * and any edit in either field hides the error line.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class LoginView extends RelativeLayout {
    private static final Logger LOG = LoggerFactory.getLogger(LoginView.class);

    private final ProgressBar loadingProgress;
    private final View mainView;
    private final ImageView logoView;
    private final TextView titleView;
    private final ThemeEditText loginInput;
    private final SFREditText passwordInput;
    private final CheckBox showPasswordCheckBox;
    private final TextView helpView;
    private final TextView discoverView;
    private final TextView errorMessageView;
    private final ProgressBar connectProgress;
    private final SFRButton connectButton;
    private final View alternativeSeparator;
    private final RecyclerView alternativeProvidersList;
    private final LoginAccountProviderAdapter alternativeAdapter;

    /**
     * The provider this form logs into. Every listener callback except provider selection is
     * skipped while it is null.
     */
    private LoginAccountProvider accountProvider;
    /**
     * Decides whether the login field is editable after a connection attempt; setConnecting(false)
     * restores the field from this flag rather than always enabling it.
     */
    private boolean loginEnabled = true;
    private AccountProviderListener listener;

    /*
     * TEXT WATCHER GESTION DE LA FORM
     */
    protected final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Clearing before each edit means an error message stays visible only until the user
            // changes either field.
            hideError();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Gestion de la validation de login rapide
     */
    protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast assumes the login input's adapter holds Strings, as the one built in
            // setAvailableLoginList does.
            String login = (String) parent.getItemAtPosition(position);
            // As for the connect button, the spinner is shown only when the listener is called.
            if (listener != null && accountProvider != null && login != null) {
                setConnecting(true);
                listener.onProviderLogin(accountProvider, login);
            }
        }
    };

    protected final OnClickListener helpClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null && accountProvider != null) {
                // Passes the current login text, untrimmed, to onProviderError.
                listener.onProviderError(accountProvider, loginInput.getText().toString());
            }
        }
    };

    protected final OnClickListener discoverClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null && accountProvider != null) {
                listener.onProviderDeleted(accountProvider);
            }
        }
    };

    protected final OnClickListener connectClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both checks always run, so the error line shows the last one that fails: with both
            // fields blank, the password message replaces the login message.
            boolean infoOk = true;

            String login = loginInput.getText().toString().trim();
            // Because of the trim, a password made only of spaces counts as missing, and the
            // trimmed value is what gets sent.
            String password = passwordInput.getText().toString().trim();

            if (TextUtils.isEmpty(login)) {
                showError(getContext().getString(R.string.theme_account_error_login_missing));
                infoOk = false;
            }

            if (TextUtils.isEmpty(password)) {
                showError(getContext()
                .getString(R.string.theme_account_error_password_missing));
                infoOk = false;
            }

            // The busy state is entered only when the request actually reaches a listener, so a
            // missing listener or provider leaves the form editable.
            if (infoOk && listener != null && accountProvider != null) {
                setConnecting(true);
                listener.onProviderLoginCredentials(accountProvider, login, password);
            }
        }
    };

    protected final LoginAccountProviderAdapter.OnProviderClickListener providerSelectionListener
    = new LoginAccountProviderAdapter.OnProviderClickListener() {
        @Override
        public void onProviderClick(LoginAccountProvider provider) {
            // Unlike the other actions, selection is forwarded even when there is no current
            // accountProvider.
            if (listener != null) {
                listener.onProviderSelected(provider);
            }
        }

    };

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Chargement des attributs
        Drawable backgroundDrawable = null;
        Drawable logoDrawable = null;
        String title = null;

        // The attributes are read before inflation, and the finally block recycles the TypedArray
        // even if a lookup throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.LoginView, 0, 0);
        try {

            backgroundDrawable = ta.getDrawable(R.styleable.LoginView_backgroundBase);
            logoDrawable = ta.getDrawable(R.styleable.LoginView_logoBase);
            title = ta.getString(R.styleable.LoginView_titleBase);
        } finally {
            ta.recycle();
        }

        // Inflating with this view as root attaches the layout's views as children, which every
        // findViewById call below depends on.
        inflate(getContext(), R.layout.theme_account_login_view, this);

        if (backgroundDrawable != null) {
            ViewCompat.setBackground(this, backgroundDrawable);
        }

        // recuperation du progress bar
        loadingProgress = (ProgressBar) findViewById(R.id.theme_account_login_progress);
        mainView = findViewById(R.id.theme_account_login_view_main);

        // recuperation du logo
        logoView = (ImageView) findViewById(R.id.theme_account_login_view_logo);
        if (logoDrawable != null) {
            logoView.setImageDrawable(logoDrawable);
        }

        // recuperation du titre
        titleView = (TextView) findViewById(R.id.theme_account_login_view_title);
        if (title != null) {
            titleView.setText(title);
        }

        // gestion de l'affichage du nom d'utilisateur et du mot de passe
        loginInput = (ThemeEditText) findViewById(R.id.theme_account_login_add_login);

        // One watcher serves both fields, so editing either of them clears the error.
        loginInput.addTextChangedListener(textWatcher);
        loginInput.setOnItemClickListener(itemClickListener);

        passwordInput = (SFREditText) findViewById(R.id.theme_account_login_add_password);
        passwordInput.addTextChangedListener(textWatcher);

        showPasswordCheckBox = (CheckBox) findViewById(R.id.theme_account_login_display_password);
        // Starts unchecked. The listener is attached only afterwards, so this initial call leaves
        // the password's transformation method alone.
        showPasswordCheckBox.setChecked(false);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A null transformation shows the password as plain text; setting
                    // PasswordTransformationMethod masks it again.
                    passwordInput.setTransformationMethod(null);
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        helpView = (TextView) findViewById(R.id.theme_account_login_help);
        helpView.setOnClickListener(helpClickListener);

        discoverView = (TextView) findViewById(R.id.theme_account_login_discover);
        discoverView.setOnClickListener(discoverClickListener);

        errorMessageView = (TextView) findViewById(R.id.theme_account_login_error_message);

        connectProgress = (ProgressBar) findViewById(R.id.theme_account_login_connect_progress);
        connectButton = (SFRButton) findViewById(R.id.theme_account_login_connect_button);
        connectButton.setOnClickListener(connectClickListener);
        // Sets the button, fields and checkbox to their idle state before the view is first shown.
        setConnecting(false);

        alternativeSeparator = findViewById(R.id.theme_account_login_alternative_provider_separator);
        // The adapter reports clicks to providerSelectionListener, which forwards them to the
        // current listener.
        alternativeAdapter = new LoginAccountProviderAdapter(providerSelectionListener);
        alternativeProvidersList = (RecyclerView) findViewById(R.id.theme_account_login_alternative_providers);
        alternativeProvidersList.setLayoutManager(new LinearLayoutManager(getContext()));
        alternativeProvidersList.setItemAnimator(new DefaultItemAnimator());
        alternativeProvidersList.setAdapter(alternativeAdapter);
    }

    private void hideError() {
        errorMessageView.setVisibility(GONE);
    }


    private void showError(CharSequence errorMessage) {
        errorMessageView.setVisibility(VISIBLE);
        errorMessageView.setText(errorMessage);
    }

    private void setAlternativeAccountProviders(List<LoginAccountProvider> accountProviders) {
        // Builds a copy, so the caller's list is never modified.
        List<LoginAccountProvider> surrogateProviderList = new ArrayList<>();
        if (accountProviders != null) {
            surrogateProviderList.addAll(accountProviders);
            // Supprimer l'item courant
            surrogateProviderList.remove(accountProvider);
        }
        // remove uses equals, which LoginAccountProvider does not override, so only the same
        // instance as accountProvider is dropped. A null or empty input hides the separator and
        // the list and leaves the adapter's previous items in place.
        if (surrogateProviderList.size() > 0) {
            alternativeSeparator.setVisibility(VISIBLE);
            alternativeProvidersList.setVisibility(VISIBLE);
            alternativeAdapter.setProviders(surrogateProviderList);
            alternativeAdapter.notifyDataSetChanged();
        } else {
            alternativeSeparator.setVisibility(GONE);
            alternativeProvidersList.setVisibility(GONE);
        }

    }

    /**
     * While connecting, a progress bar replaces the button and all three inputs are disabled, so
     * the credentials cannot be edited during the request.
     */
    private void setConnecting(boolean connecting) {
        if (connecting) {
            connectProgress.setVisibility(VISIBLE);
            connectButton.setVisibility(GONE);
            loginInput.setEnabled(false);
            passwordInput.setEnabled(false);
            showPasswordCheckBox.setEnabled(false);

        } else {
            connectProgress.setVisibility(GONE);
            connectButton.setVisibility(VISIBLE);
            loginInput.setEnabled(loginEnabled);
            passwordInput.setEnabled(true);
            showPasswordCheckBox.setEnabled(true);
        }
    }


    public void setAvailableLoginList(List<String> loginList) {
        // Receiving the list ends the initial loading state by hiding loadingProgress.
        loadingProgress.setVisibility(GONE);

        // A raw ArrayAdapter over the given Strings; itemClickListener casts its items back to
        // String.
        ArrayAdapter adapter = new ArrayAdapter<>(getContext(),
                R.layout.theme_spinner_dropdown_item, loginList);
        loginInput.setAdapter(adapter);
    }

    public void setListener(AccountProviderListener listener) {
        if (this.listener != null) {
            // un listener existant est simplement remplacé
        }
        // Replaces any earlier listener; passing null turns off every callback.
        this.listener = listener;
    }
}
