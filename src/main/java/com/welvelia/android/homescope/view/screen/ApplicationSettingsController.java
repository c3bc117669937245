/*
 * Shows and edits the app's account and local settings, all kept in SettingsStore.
 * createContentView builds or reuses an AccountSettingsView and binds it from the store each time.
 * onViewSelected sends each click to a handler that reads the view and writes the store only when
 * the value differs. A login or password change also shows loginDialog. Checking the TS box asks
 * for confirmation before it activates the stream, while unchecking it deactivates the stream at
 * once.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.view.screen2.AccountSettingsView;
import com.welvelia.android.homescope.view.screen.control.ViewListener;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class ApplicationSettingsController extends BaseScreen implements ViewListener {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationSettingsController.class);
    private SettingsStore accountSettings;

    /**
     * Created only when a new view is built; changeLogin and changePassword show it, and
     * onPageDestroyed dismisses it if it is still showing.
     */
    private SimpleProgressDialog loginDialog = null;

    public ApplicationSettingsController(ActivityController activity, Bundle args) {
        super(activity, args);
    }

    private void createErrorDialog() {
        loginDialog = new SimpleProgressDialog(activity);
        loginDialog.setTitle(R.string.error_title);
        loginDialog.setMessage(R.string.settings_application_account_change_authent);
        loginDialog.setCancelable(false);
        loginDialog.setPositiveButton(R.string.theme_btn_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
            }
        });
    }

    /**
     * Reads the checkbox after the click: a checked box opens the confirmation dialog, and an
     * unchecked box deactivates the stream at once with no dialog.
     */
    private void onTsCheckboxToggled() {
        if (screen != null) {
            final boolean active = ((AccountSettingsView) screen).isTs();
            // Used only by the deactivate branch; the activate button fetches the store again
            // inside its listener.
            final SettingsStore syncManager = ((HomescopeApplication) app).getSettingsStore();

            if (active) {
                final SimpleProgressDialog dialog = new SimpleProgressDialog(activity);
                dialog.setTitle(R.string.settings_application_other_settings_ts_popup_title);
                dialog.setMessage(R.string.settings_application_other_settings_ts_popup_message);
                // The dialog can't be cancelled, so it closes only through one of the two buttons
                // below.
                dialog.setCancelable(false);

                // The negative button carries the activate action, and the positive button is the
                // cancel.
                dialog.setNegativeButton(R.string.settings_application_other_settings_ts_popup_action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Activate the TS stream
                        ((HomescopeApplication) app).getSettingsStore().setTsStreamActivated(true);
                    }
                });

                // Cancelling unchecks the box again, so the view doesn't show TS as active when
                // the store was never changed.
                dialog.setPositiveButton(R.string.theme_btn_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Do not activate TS stream
                        if (screen != null) {
                            ((AccountSettingsView) screen).setTsChecked(false);
                        }
                    }
                });

                dialog.show();
            } else {
                // Deactivate the TS stream
                syncManager.setTsStreamActivated(false);
            }
        }
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String pageName, Bundle params) {
        return PageHost.PageLayout.OUTER;
    }

    @Override
    public void onCreate(Bundle params) {
        super.onCreate(params);
        // Assigned here and read by createContentView and every toggle, so onCreate must come
        // first.
        accountSettings = ((HomescopeApplication) app).getSettingsStore();
    }

    @Override
    public void onViewSelected(View v) {
        // There is no screen check here; each handler checks screen itself.
        switch (v.getId()) {
            case R.id.account_login:
                changeLogin();
                break;
            case R.id.account_password:
                changePassword();
                break;
            case R.id.account_auto_connect:
                toggleAutoConnect();
            break;
            case R.id.other_settings_vibrate :
                toggleVibrate();
                break;
            case R.id.settings_application_other_settings_ts_cb :
                onTsCheckboxToggled();
                break;
        }
    }

    @Override
    public void onDetached(ViewProvider vpd) {
        // Detaching is routed through refreshView, which runs the base detach and then releases
        // the view.
        refreshView((AccountSettingsView) vpd);
    }

    public void refreshView(AccountSettingsView vpd) {
        super.onDetached(vpd);
        vpd.release();
    }

    @Override
    public void onPageAction(String pageAction) {
        super.onPageAction(pageAction);
        // To force update the view on back press
        screen = null;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/settings/application"};
    }

    @Override
    public int getTitleRes(String name) {
        return R.string.settings_application_header;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String pageName, Bundle params) {
        return createContentView(inflater, container, pageName, params);
    }

    public AccountSettingsView createContentView(LayoutInflater inflater, ViewGroup container, String pageName, Bundle params) {
        super.buildScreen(inflater, container, pageName, params);

        setFullscreen(false);

        // Only a new view gets the dialog and the listener; bindAccount below runs on every build,
        // so a reused view also shows the current stored values.
        if (screen == null) {
            BaseToolbarManager vpd = obtainDelegate(pageName, params);
            screen = new AccountSettingsView(activity, inflater, container, vpd);
            vpd.setTitleRes(R.string.settings_application_header);

            createErrorDialog();
            ((AccountSettingsView) screen).setListener((ViewListener) this);
        }
        ((AccountSettingsView) screen).bindAccount(accountSettings.isLogged(),
                accountSettings.getPtEmail(),
                accountSettings.getLogin(),
                accountSettings.getPassword(),
                accountSettings.isAutoConnect(),
                accountSettings.isVibrateWhenNewAlert(),
                accountSettings.isTsStreamActivated());

        AppReporter.logPageView(app, "settings_application", null);

        return (AccountSettingsView) screen;
    }

    @Override
    public void onPageDestroyed() {
        // Only loginDialog is kept in a field, so it is the one dialog checked and dismissed here.
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }

        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(String pageName) {
        return 22;
    }

    /**
     * Writes the store only when the switch differs from the stored value.
     */
    public void toggleAutoConnect() {
        if (screen != null) {
            boolean autoConnect = ((AccountSettingsView) screen).isAutoConnect();
            if (autoConnect != accountSettings.isAutoConnect()) {
                accountSettings.setAutoConnect(autoConnect);
            }
        }
    }

    public void changeLogin() {
        // Does nothing when logged out. A changed login is stored, then loginDialog is shown.
        if (screen != null && accountSettings.isLogged()) {
            String login = ((AccountSettingsView) screen).getLogin();
            if (!TextUtils.equals(login, accountSettings.getLogin())) {
                accountSettings.setLogin(login);
                loginDialog.show();
            }
        }
    }

    public void changePassword() {
        if (screen != null && accountSettings.isLogged()) {
            String password = ((AccountSettingsView) screen).getPassword();
            // TextUtils.equals treats null and "" as different, so clearing a null password still
            // counts as a change and shows the dialog.
            if (!TextUtils.equals(password, accountSettings.getPassword())) {
                accountSettings.setPassword(password);
                loginDialog.show();
            }
        }
    }

    public void toggleVibrate() {
        if (screen != null) {
            // Writes the vibrate setting only when the switch differs from the stored value.
            boolean vibrate = ((AccountSettingsView) screen).isVibrate();
            if (vibrate != accountSettings.isVibrateWhenNewAlert()) {
                accountSettings.setVibrateWhenNewAlert(vibrate);
            }
        }
    }
}
