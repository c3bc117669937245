/*
 * Drives the login page: it fills the form from stored settings, starts the credential login when
 * the validate button is clicked, and routes the user on success. The logged flag in SettingsStore
 * is set false when the controller is built and when the page is destroyed, and true only in the
 * success callback for command 0. loginCall holds the pending request; onError and the dialog's
 * cancel button set it to null, and onSuccess saves auto-connect and navigates only while it is
 * still set. One progress dialog, made with the view, is shown during the request.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.common.error.AppException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.task.TaskTypes;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.view.screen2.LoginScreen;
import com.welvelia.android.theme.helper.ThemeUtils;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import pt.meo.android.smarthome.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController extends BaseScreen implements View.OnClickListener, ResponseCallback {

    private static final Logger LOG = LoggerFactory.getLogger(LoginController.class);

    private SimpleProgressDialog progressDialog = null;
    /**
     * Non-null only between the validate click and the first of success, error or cancel.
     */
    private TaskTypes.Lifecycle loginCall;

    public LoginController(ActivityController activity, Bundle arguments) {
        super(activity, arguments);
        ((HomescopeApplication) app).getSettingsStore().setLogged(false);
    }

    @Override
    public void onError(ServiceException error, Object... args) {
        int command = (int) args[0];
        if (screen != null) {
            switch (command) {
                case 0:
                    if (loginCall != null) {
                        loginCall = null;
                    }

                    if (screen != null) {
                        // Code -105 from a HomeCommandException empties the password field before
                        // the error is shown; other errors keep what was typed.
                        if (error instanceof HomeCommandException && error.code == -105) {
                            ((LoginScreen) screen).clearPassword();
                        }
                    }

                    // Both the dialog dismissal and the error message depend on a non-null error.
                    if (error != null) {
                        progressDialog.dismiss();
                        ((Domwatch) activity).showError(error);
                    }

                    break;
            }
        }
    }

    @Override
    public void onDetached(ViewProvider provider) {
        LoginScreen view = (LoginScreen) provider;
        bindLoginView(view);
    }

    public void bindLoginView(LoginScreen view) {
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onSuccess(Object result, Object... args) {
        int command = (int)args[0];
        if (screen != null) {
            switch (command) {
                case 0:
                    SettingsStore settings = ((HomescopeApplication) app).getSettingsStore();
                    // Logged is set before the loginCall check, so a login that succeeds after
                    // cancel still marks the user logged in but does not navigate.
                    settings.setLogged(true);
                    if (loginCall != null) {
                        // args[1] carries the remember-me value given to loginWithCredentials
                        // after the command number; it becomes the stored auto-connect choice.
                        settings.setAutoConnect(((Boolean) args[1]).booleanValue());

                        loginCall = null;
                        progressDialog.dismiss();

                        NavigationStack navigation = app.getNavigationStack();
                        if (navigation != null) {
                            // The navigation stack is emptied before the first post-login page is
                            // opened.
                            navigation.clear();
                        }

                        ((HomescopeApplication)app).refreshAllData();
                        String redirectUrl = PrefsHelper.getPrefString(app, "redirect_url", null);
                        // With no stored redirect, tablets and Google TV go to the tablet home
                        // page and other devices to "/wheel".
                        if (redirectUrl == null) {
                            if (ThemeUtils.isTablet(app) || ThemeUtils.isGoogleTv(app)) {
                                getNavigator().navigate("/tablet/home");
                            } else {
                                app.getNavigator().navigate("/wheel");
                            }
                        } else {
                            Bundle arg = new Bundle();
                            arg.putBoolean("redirected", true);
                            app.getNavigator().navigate(redirectUrl, arg);
                            // The stored redirect is cleared after use, so it applies to one
                            // successful login only.
                            PrefsHelper.setPrefString(app, "redirect_url", null);
                        }
                    }
            }
        }
    }

    @Override
    public void onPageAction(String assignedUrl) {
        super.onPageAction(assignedUrl);
        screen = null;
    }

    @Override
    public boolean isTablet() {
        // Returns true whatever the device.
        return true;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        return createView(inflater, container, assignedUrl, arguments);
    }

    public LoginScreen createView(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        super.buildScreen(inflater, container, assignedUrl, arguments);

        // Full screen is turned off and the activity's view model hidden on every build, even when
        // the view is reused.
        setFullscreen(false);
        ((Domwatch)activity).getViewModel().setVisible(false);

        // Listeners, the progress dialog and the demo button state are set up once per view; a
        // reused view keeps them.
        if (screen == null) {
            screen = new LoginScreen(activity, inflater, container);
            createProgressDialog();

            ((LoginScreen) screen).setValidListener(this);
            ((LoginScreen) screen).setForgottenPasswordListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNavigator().navigate("/mdp");
                }
            });
            ((LoginScreen) screen).setHelpListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getNavigator().navigate("/help/home/login");
                }
            });
            boolean demoAvailable = false;

            demoAvailable = !TextUtils.isEmpty("");
            ((LoginScreen) screen).setShowVideoVisible(demoAvailable);
            ((LoginScreen) screen).setActionListener(this);
        }

        SettingsStore settings = ((HomescopeApplication) app).getSettingsStore();
        String username = settings.getLogin();
        boolean autoConnect = settings.isAutoConnect();

        ((LoginScreen) screen).setCredentials(username, "", autoConnect);

        if (arguments != null) {
            // A caller may pass an AppException under "ex" to have it shown as soon as the page is
            // built.
            AppException error = (AppException) arguments.getSerializable("ex");
            if (error != null) {
                ((Domwatch) activity).showError(error);
            }
        }

        AppReporter.logPageView(app, "login", null);
        return (LoginScreen) screen;
    }

    @Override
    public void onPageDestroyed() {
        // Whenever this page is destroyed, any visible progress dialog is closed and the user is
        // marked logged out.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        ((HomescopeApplication) app).getSettingsStore().setLogged(false);
        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(String commandId) {
        // Every command gets 1, whatever its id.
        return 1;
    }

    protected void createProgressDialog() {
        progressDialog = new SimpleProgressDialog(activity);
        progressDialog.setTitle(R.string.activity_name);
        progressDialog.setMessage(R.string.login_progress_message);
        // Not cancelable, so while waiting the way out is the cancel button, which drops loginCall
        // before dismissing.
        progressDialog.setCancelable(false);
        progressDialog.showProgress();
        progressDialog.setPositiveButton(R.string.theme_btn_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginCall != null) {
                    loginCall.onStart();
                    loginCall = null;
                }
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.valider_button:
                AppReporter.logUserAction(app, "login_button_pressed", null);
                String username = ((LoginScreen) screen).getLogin();
                String password = ((LoginScreen) screen).getPassword();
                boolean autolog = ((LoginScreen) screen).isRememberMeChecked();

                // The dialog is shown before the request starts; command 0 routes the reply to the
                // case 0 branches of onSuccess and onError.
                progressDialog.show();
                loginCall = ((HomescopeApplication) app).getApiService().loginWithCredentials(username, password, 1, this, 0, autolog);
                break;

            case R.id.forgotten_password_link:
                String email = ((LoginScreen) screen).getLogin();
                Bundle args = new Bundle();
                // The typed login is handed to the "/mdp" page under this key, unlike the
                // forgotten-password listener set in createView, which passes no arguments.
                args.putString("fpc_kbs_l", email);
                getNavigator().navigate("/mdp", args);
                break;

            case R.id.show_video_btn:
                AppReporter.logUserAction(app, "demo_button_pressed", null);
                Bundle arg = new Bundle();
                // Same extra flag set to true that ImageController.createArguments adds.
                arg.putBoolean("hvlh_bkb_fsv", true);
                getNavigator().navigate("/video/demo", arg);
                break;
        }
    }

    @Override
    public String[] getPermissions() {
        return new String[] {"/login"};
    }
}
