/*
 * Drives the forgotten-password flow: the user enters a login, the service is asked what recovery
 * choices exist, and a reset is then requested either straight away or for a chosen recovery
 * address. Requests are tagged with an Integer that comes back as params[0], where 1 marks the
 * check and 0 marks the reset or validate call. The callbacks switch on that tag. A progress
 * dialog covers each request, and a success dialog ends the flow by returning to the last default
 * page. The callbacks only touch the UI while screen is non-null, and onPageAction clears screen
 * so the next build starts afresh.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.ApiService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.model.PasswordRecovery;
import com.welvelia.android.homescope.view.screen2.ForgottenPasswordScreen;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Acts as page controller, service callback and listener for the form's send, validate and help
 * actions.
 */
public class ForgotPasswordFragment extends BaseScreen implements ResponseCallback,
        ForgottenPasswordScreen.ForgottenPasswordListener {

    private static final Logger LOG = LoggerFactory.getLogger(ForgotPasswordFragment.class);

    /**
     * Set in onCreate, so onSend, onValidate and the confirmation's yes button rely on onCreate
     * having run first.
     */
    private ApiService passwordService;

    /**
     * Built lazily on the first confirmation and then reused for later ones.
     */
    private SimpleProgressDialog confirmDialog = null;

    /**
     * Created in createFormView together with successDialog, and only when a new screen is built.
     */
    private SimpleProgressDialog progressDialog = null;

    private SimpleProgressDialog successDialog = null;

    /**
     * Constructeur
     *
     * @param controller Reference a l'activite pour les transitions ente pages
     * @param args       Arguments optionnels
     */
    public ForgotPasswordFragment(ActivityController controller, Bundle args) {
        super(controller, args);
    }

    /**
     * Asks the user to confirm a direct reset for login, the path taken when the check returned no
     * recovery choices.
     */
    private void showResetConfirmation(final String login) {
        if (confirmDialog == null) {
            confirmDialog = new SimpleProgressDialog(activity);
            confirmDialog.setTitle(R.string.forgot_password_confirm_title);
            confirmDialog.setMessage(R.string.forgot_password_confirm_message);
            confirmDialog.setCancelable(false);
            // The positive slot carries the "no" label and only closes the dialog, while the reset
            // sits on the negative slot.
            confirmDialog.setPositiveButton(R.string.no_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
        }

        // Replaced on every call, so the listener captures this call's login rather than the login
        // from the first time the dialog was built.
        confirmDialog.setNegativeButton(R.string.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lancement de la requete
                AppReporter.logUserAction(app, "reset_password", null);

                confirmDialog.dismiss();

                // progressDialog exists only once createFormView has built a screen. onError or
                // onSuccess closes it again.
                progressDialog.show();
                // Tagged 0, so success lands in onSuccess case 0 and shows successDialog.
                passwordService.resetPasswordAsync(login, 1, ForgotPasswordFragment.this, 0);
            }
        });

        confirmDialog.show();
    }

    /**
     * Non-cancelable, so the user cannot leave it open over a pending request, and it is switched
     * to progress mode once when built.
     */
    private void createProgressDialog() {
        progressDialog = new SimpleProgressDialog(activity);
        progressDialog.setTitle(R.string.activity_name);
        progressDialog.setMessage(R.string.forgot_password_progress_message);
        progressDialog.setCancelable(false);
        progressDialog.showProgress();
    }

    /**
     * Confirming success closes the dialog and returns to the navigator's last default page.
     */
    private void createSuccessDialog() {
        successDialog = new SimpleProgressDialog(activity);
        successDialog.setTitle(R.string.forgot_password_reset_succeed_title);
        successDialog.setMessage(R.string.forgot_password_reset_succeed_message);
        successDialog.setCancelable(false);
        successDialog.setNegativeButton(R.string.theme_btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                getNavigator().resumeLastDefault();
            }
        });
    }

    /**********************************************************
     * Event receivers
     **********************************************************/



    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Needs the application object to be a HomescopeApplication for this cast.
        passwordService = ((HomescopeApplication) app).getApiService();
    }

    @Override
    public void onError(ServiceException ex, Object... params) {
        // params must begin with an Integer tag; an empty array or another type throws before the
        // visibility check.
        final int responseType = (Integer) params[0];

        // Filtrage des evenement UI uniquement si la page est visible
        if (screen != null) {
            // Tags 0 and 1 are handled the same way, and any other tag is ignored, as is every
            // error that arrives while screen is null.
            switch (responseType) {
                case 0:
                    progressDialog.hide();
                    // A null exception still hides the progress dialog but shows no error.
                    if (ex != null) {
                        ((Domwatch) activity).showError(ex);
                    }
                    break;
                case 1:
                    progressDialog.hide();
                    if (ex != null) {
                        ((Domwatch) activity).showError(ex);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDetached(ViewProvider provider) {
        // Detaching goes through bindFormView, which both detaches the view and releases it.
        bindFormView((ForgottenPasswordScreen) provider);
    }

    /**********************************************************
     * Gestion de l'affichage
     **********************************************************/

    public void bindFormView(ForgottenPasswordScreen formView) {
        // The base detach runs before the view is released.
        super.onDetached(formView);
        formView.release();
    }

    @Override
    public void onSuccess(Object response, Object... params) {
        // Notre ecran est-il visible ?
        final int responseType = (Integer) params[0];
        // Responses that arrive after onPageAction has cleared screen are dropped, including
        // closing the progress dialog.
        if (screen != null) {
            switch (responseType) {
                case 0:
                    // Tag 0 is the final reset or validate call, so success ends the flow in
                    // successDialog.
                    progressDialog.dismiss();
                    successDialog.show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    // A null or empty list means there are no recovery choices, so the reset is
                    // confirmed directly.
                    List choices = (List) response;
                    if (choices == null || choices.isEmpty()) {
                        // params[1] is the login that onSend passed as the extra argument after
                        // the tag.
                        final String login = (String) params[1];
                        showResetConfirmation(login);
                    } else {
                        ((ForgottenPasswordScreen) screen).showStep(2);
                        ((ForgottenPasswordScreen) screen).setChoices(choices);
                    }
                    break;
            }
        }
    }


    /**********************************************************
     * Cycle de vie d'une vue
     **********************************************************/

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Clearing screen makes the callbacks ignore late responses, and it makes the next
        // buildScreen create a new screen and new dialogs.
        screen = null;
    }

    @Override
    public void onValidate(String login, PasswordRecovery choice) {
        // A null choice sends no request and shows no progress.
        if (choice != null) {
            progressDialog.show();
            // Sends the chosen recovery address with tag 0, so success reaches onSuccess case 0.
            passwordService.validateApiResetAsync(login, choice.getAddress(), 1, this, 0);
        }
    }

    @Override
    public int getTitleRes(String action) {
        return R.string.login_identification_forgot_password_title;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        return createFormView(inflater, container, action, params);
    }

    public ForgottenPasswordScreen createFormView(LayoutInflater inflater, ViewGroup container, String action, Bundle params) {
        // The base setup runs before this screen is created or reused.
        super.buildScreen(inflater, container, action, params);

        // Initialization
        setFullscreen(false);

        // Obtention des donnees et creation de la liste
        if (screen == null) {
            // The screen and both dialogs are built together, so the dialogs exist exactly when a
            // screen exists.
            screen = new ForgottenPasswordScreen(activity, inflater, container);
            ((ForgottenPasswordScreen) screen).setListener((ForgottenPasswordScreen.ForgottenPasswordListener) this);

            createProgressDialog();

            createSuccessDialog();
        }

        // Pre-fills the login only when the caller's bundle carries that key, and otherwise leaves
        // the field as it was.
        if (params != null && params.containsKey("fpc_kbs_l")) {
            ((ForgottenPasswordScreen) screen).setLogin(params.getString("fpc_kbs_l"));
        }

        ((ForgottenPasswordScreen) screen).showStep(1);

        // Logged on every build, whether the screen was new or reused.
        AppReporter.logPageView(app, "lost_password", null);
        return (ForgottenPasswordScreen) screen;
    }

    @Override
    public void onPageDestroyed() {
        // Closes any dialog still on screen before the base teardown runs, and each dialog may be
        // null if it was never built.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }

        super.onPageDestroyed();
    }

    @Override
    public int getTimeoutSeconds(String action) {
        // Returns 1 whatever the action.
        return 1;
    }

    @Override
    public void onSend(String login) {
        progressDialog.show();
        // Tag 1 plus the login as an extra parameter, which onSuccess case 1 reads back as
        // params[1] when no choices come back.
        passwordService.checkApiResetAsync(login, 1, this, 1, login);
    }

    @Override
    public void onHelp() {
        // Opens the login help page, one of the two actions HelpDetailFragment fills with content.
        getNavigator().navigate("/help/home/login");
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                "/mdp"
        };
    }
}
