/*
 * Runs the application start sequence: a splash, an optional setup wizard, the tutorial, an
 * optional wait on a blocking progress dialog, and then the final reset of the host activity.
 * Progress is kept in atomic flags. advanceFlow reads these flags in a fixed order and has the
 * nested ContentRouter show the first unfinished step, drawn into group 3 of a single
 * ComposeScreen. Child pages report back through onStepCompleted, onReady, showDefault and the
 * dialog callbacks; each sets a flag and calls advanceFlow again. The splash is registered when
 * the flow is constructed, while the tutorial and wizard pages come from screenFactory. Lifecycle
 * changes and key events are relayed to the router.
 */
package com.welvelia.android.theme.common.view.controller;

import pt.meo.android.smarthome.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.MessageDialog;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.c.navigation.Navigator;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.b.c.screen.AbstractScreenController;
import com.welvelia.android.b.c.screen.ScreenFactory;
import com.welvelia.android.drawing.DisplayUtils;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleListener;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.PageCallback;
import com.welvelia.android.theme.common.view.animation.AbstractAnimationContainer;
import com.welvelia.android.theme.common.view.animation.AnimationHelper;
import com.welvelia.android.theme.common.view.callback.DialogListener;
import com.welvelia.android.theme.common.view.flow.FlowListener;
import com.welvelia.android.theme.common.view.screen.ComposeScreen;
import com.welvelia.android.theme.content.loader.ThemeContentLoader;
import com.welvelia.android.theme.dialog.ThemeDialog;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.ui.BasicToolbarManager;
import com.welvelia.android.theme.helper.NpsHelper;
import com.welvelia.android.theme.helper.PackageHelper;
import com.welvelia.android.theme.widget.BlockingDialog;
import com.welvelia.android.theme.widget.SimpleProgressDialog;
import com.welvelia.android.theme.widget.TipsOverlayView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Description du flux de d√©marrage de l'application
 * <p/>
 * Ce flux encapsule le widget de lancement de l'application (splash), le didacticiel
 * et l'assistant de configuration
 */
public class StartFlow<T extends BaseApplication> extends ThemeScreen implements ModuleListener, ThemeDialog, DialogListener, FlowListener {

    private static final Logger LOG = LoggerFactory.getLogger(StartFlow.class);

    /**
     * Nested router for the child pages. routes[0] holds the route currently attached to the
     * content group, and getActiveKeys reports both array slots, null entries included.
     */
    public class ContentRouter extends AbstractAnimationContainer{

        private final String[] routes = new String[2];
        private final Navigator navigator = new Navigator(app, app.getUrlPrefix());

        public ContentRouter(){
            super();
            // The stack is cleared first, so the navigator has no stack unless the activity is a
            // ThemeHost; in that case it shares the application navigator's stack.
            navigator.setStack((NavigationStack) null);
            // enregistrement de cet objet comme gestionnaire
            navigator.registerHandler(this);
            if (activity instanceof ThemeHost){
                // utilise le stack fourni par l'activité pour la navigation
                navigator.setStack(app.getNavigator().getStack());
            }
        }

        /**
         * Callers check the result with instanceof before casting it, so a missing or differently
         * typed page is simply skipped.
         */
        private PageHost findScreen(String screenId){
            return screens.findScreen(screenId);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            boolean portrait = DisplayUtils.isPortrait(activity);
            // Only the current child, the one held in routes[0], receives the configuration
            // change; the portrait flag is computed from the activity.
            if (routes[0] != null){
                screens.findScreen(routes[0]).onPageConfigChanged(newConfig, portrait);
            }
        }

        /**
         * Every recorded route's host is told about the action; then the screen is released and
         * the reference cleared, so the next build creates a fresh one.
         */
        public void onPageAction(String action) {
            for (String route : routes) {
                if (route == null) {
                    continue;
                }
                final PageHost pageHost = screens.findScreen(route);
                if (pageHost != null) {
                    pageHost.onPageAction(route);
                }
            }
            if (screen != null) {
                ((ComposeScreen) screen).release();
                screen = null;
            }
        }

        @Override
        public void navigateTo(String screenId, Bundle args) {
            // Navigation is ignored until a screen has been built, so calls made before
            // buildScreen have no effect.
            if (screen == null){
                return;
            }

            final PageHost pageHost = screens.findScreen(screenId);
            // createPageView receives a copy of args (an empty bundle when args is null), while
            // obtainDelegate and attachView receive args as passed.
            final Bundle arguments = new Bundle();
            if (args != null){
                arguments.putAll(args);
            }

            if (pageHost != null){
                // initialisation du gestionnaire de barre de l'écran enfant
                if (pageHost instanceof ThemeScreen){
                    ((ThemeScreen) pageHost).setDelegate(obtainDelegate(screenId, args));
                }

                // If group 3 is missing or the child builds no view, nothing is attached and
                // routes[0] keeps the previous route.
                final ViewGroup parent = ((ComposeScreen) screen).getGroup(3);
                if (parent != null) {
                    final View child = pageHost.createPageView(layoutInflater, parent, screenId, arguments);
                    if (child != null) {
                        // detache l'ancien contenu
                        if (((ComposeScreen) screen).attachView(3, child, args)) {
                            final String oldRoute = routes[0];
                            final PageHost lastPageHost = oldRoute != null ? screens.findScreen(oldRoute) : null;
                            if (lastPageHost != null) {
                                lastPageHost.onPageAction(oldRoute);
                            }
                        }
                        // ajouter le nouveau contenu

                        routes[0] = screenId;
                    }
                }
            }
        }

        @Override
        public void registerScreens(PageHost... options) {
            // Each AbstractScreenController page gets this router's navigator, so its navigation
            // uses the stack chosen in the constructor.
            super.registerScreens(options);
            for (PageHost option : options) {
                if (option instanceof AbstractScreenController) {
                    ((AbstractScreenController) option).setNavigator(navigator);
                }
            }
        }

        @Override
        public boolean onBackPressed(boolean scrolled) {
            // The router never consumes a back press.
            return false;
        }

        @Override
        public boolean needsStack(Intent intent) {
            return true;
        }

        @Override
        public List<String> getActiveKeys() {
            // Arrays.asList is backed by the array, so the returned list reflects later writes to
            // routes.
            return Arrays.asList(routes);
        }
    }//fin classe ContentRouter


    /**
     * Step flags: advanceFlow tests setupDone, tutorialDone, progressHidden and finished in that
     * order once splashShown is true. The shown code only ever sets these five flags to true.
     */
    protected AtomicBoolean splashShown = new AtomicBoolean();
    protected AtomicBoolean setupDone = new AtomicBoolean();
    protected AtomicBoolean tutorialDone = new AtomicBoolean();
    protected AtomicBoolean progressHidden = new AtomicBoolean();
    protected AtomicBoolean finished = new AtomicBoolean();
    /**
     * Created lazily by getProgressDialog; the same instance is shown and dismissed for the whole
     * flow.
     */
    private Dialog progressDialog = null;
    private SimpleProgressDialog alertDialog = null;
    protected AtomicBoolean dialogShowing = new AtomicBoolean();
    /**
     * Set by showTextDialog while the wizard is shown; onDialogPositive and onDialogNegative relay
     * the wizard's answer to this listener.
     */
    protected DialogListener actionListener = null;
    protected AtomicBoolean finishOnClose = new AtomicBoolean();
    /**
     * Field initializers run after super(host, args) returns, so the router's constructor can
     * already read the fields set by the parent constructor.
     */
    protected final ContentRouter router = new ContentRouter();
    /**
     * Usine de construction d'écran si besoin
     */
    protected ScreenFactory screenFactory = new ScreenFactory(){
        @Override
        public PageHost createScreen(String screenId) {
            // Pages are built on demand with null arguments, and this flow is registered as their
            // listener so their completion comes back here. Any other id yields null.
            switch (screenId){
                // cas du didacticiel utilisateur
                case "/theme/start/tutorial":
                    final PagedTutorialFlow tuto = new PagedTutorialFlow<>(host, null);
                    tuto.setTutorialListener(StartFlow.this);
                    return tuto;
                // cas de l'assistant
                case "/theme/start/wizard":
                    final WizardController wizard = new WizardController<>(host, null);
                    wizard.setWizardListener(StartFlow.this);
                    return wizard;
            }
            return null;
        }
    };
    protected final LayoutInflater layoutInflater;

    /**
     * Establish flow and associated prefs.
     */
    public StartFlow(ActivityController host, Bundle args, boolean hasSetup, boolean withProgress) {
        // A false hasSetup marks setup as done, so the wizard is never shown; a false withProgress
        // marks the progress wait as done, so advanceFlow skips it.
        super(host, args);
        router.setFallbackFactory(screenFactory);
        if (!hasSetup) {
            setupDone.set(true);
        }
        if (!withProgress){
            progressHidden.set(true);
        }
        layoutInflater = host.getActivity().getLayoutInflater();
        SplashPage<T> splash = new SplashPage<>(host, args);
        splash.setListener(this);
        router.registerScreens(splash);
        // getTutorialArgs is an overridable method called during construction, and it returns null
        // by default, in which case saveInitialPage stores nothing.
        PagedTutorialFlow.saveInitialPage(app, getTutorialArgs());
    }

    /**
     * Alternative hide progress from ui thread.
     */
    private void hideProgress(final boolean exitOthers) {
        // Dismisses the progress dialog (creating it first if needed), and finishes the activity
        // when exitOthers is true, as onDismiss requests.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getProgressDialog().dismiss();
                if (exitOthers) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Show progress from ui thread unless hidden.
     */
    private void showProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The hidden flag is read when the runnable runs, so a progressHidden set between
                // posting and running suppresses the dialog.
                if (!progressHidden.get()) {
                    getProgressDialog().show();
                }
            }
        });
    }

    @Override
    public CharSequence getMessage() {
        return PackageHelper.getActivityLabel(activity);
    }

    /**
     * Lazy loading progress.
     */
    @SuppressWarnings("deprecation")
    private Dialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new BlockingDialog(activity);
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog finishes the activity itself through
                    // finishFromChild.
                    activity.finishFromChild(activity);
                }
            };
            progressDialog.setOnCancelListener(listener);
        }
        return progressDialog;
    }

    @Override
    public void onAccept() {
        // Hides progress without finishing the activity; showAlert calls this before showing its
        // dialog.
        hideProgress(false);
    }

    @Override
    public void showDialog(int titleId, int accept, int cancel, DialogListener listener, boolean finishOnClose) {
        // The string for titleId is passed as the message with a null title, so the alert path
        // falls back to the activity title.
        showTextDialog(null, activity.getString(titleId), accept, cancel, listener, finishOnClose);
    }

    @Override
    public void showTextDialog(final CharSequence title, final CharSequence message, final int negativeId, final int positiveId,
                               final DialogListener listener, final boolean exitOthers) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    // Until setup is done, the message goes to the wizard page, and the listener
                    // and exit flag are stored for the wizard's answer. They are stored even if no
                    // WizardController is found, in which case nothing is shown.
                    if (!setupDone.get()) {
                        // le message est affiché par l'assistant
                        actionListener = listener;
                        finishOnClose.set(exitOthers);
                        final PageHost pageHost = router.findScreen("/theme/start/wizard");
                        if (pageHost instanceof WizardController) {
                            ((WizardController) pageHost).showDisplay(message, negativeId, positiveId);
                        }
                    } else {
                        final CharSequence shownTitle = title == null ? activity.getTitle() : title;
                        showAlert(shownTitle, message, negativeId, positiveId, listener, exitOthers);
                    }
                }
            }
        });
    }

    @Override
    public void onModuleProgress(int percent, Module.ModuleId moduleId, String label) {
        // le push wizard doit apparaitre pendant la phase de set up
        if (!setupDone.get() && splashShown.get()) {
            final PageHost pushSlot = router.findScreen("/theme/start/wizard");
            if (pushSlot instanceof WizardController) {
                WizardController innerWizard = (WizardController) pushSlot;
                innerWizard.showModule(moduleId, percent, label);
            }
        }
    }

    @Override
    public void onDismiss() {
        // Dismissing ends the start activity as well as hiding progress.
        hideProgress(true);
    }

    /**
     * Shows a blocking alert with the specified title message and button labels.
     */
    public void showAlert(CharSequence title, CharSequence message, final int negativeId, final int positiveId,
                          final DialogListener listener, final boolean exitOthers) {
        // masque la progression
        onAccept();
        // One dialog instance is reused for every alert, so each call resets the title, the
        // message and both buttons. An id of 0 sets that button with a null listener.
        final MessageDialog dialog = getAlertDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (negativeId != 0) {
            dialog.setNegativeButton(negativeId, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialogShowing.set(false);
                    // retire le listener du bouton
                    final int negativeLabelId = negativeId;
                    dialog.setNegativeButton(negativeLabelId, null);
                    if (listener != null) {
                        listener.onDialogNegative();
                    }
                }
            });
        } else {
            dialog.setNegativeButton(0, null);
        }
        if (positiveId != 0) {
            dialog.setPositiveButton(positiveId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialogShowing.set(false);
                    // retire le listener du bouton
                    final int positiveLabelId = positiveId;
                    dialog.setPositiveButton(positiveLabelId, null);
                    if (listener != null) {
                        listener.onDialogPositive();
                    }
                    // Only the positive button can finish the activity; the negative button never
                    // does.
                    if (exitOthers) {
                        activity.finish();
                    }
                }
            });
        } else {
            dialog.setPositiveButton(0, null);
        }
        // The dialog cannot be cancelled, so only the buttons close it and reset dialogShowing.
        dialog.setCancelable(false);
        dialogShowing.set(true);
        dialog.show();
    }

    @Override
    public void onStepCompleted(final String flowId) {
        // conserve dans l'ordre la séquence déjà effectuée
        switch (flowId) {
            case "/theme/splash":
                splashShown.set(true);
                advanceFlow();
                break;
            case "/theme/start/tutorial":
                tutorialDone.set(true);
                advanceFlow();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageDestroyed() {
        // Each lifecycle call is handled by the parent first and then relayed to every child
        // registered with the router.
        super.onPageDestroyed();
        router.destroyAll();
    }

    @Override
    public void onPageResumed() {
        super.onPageResumed();
        router.resumeAll();
    }

    @Override
    public void onPagePaused() {
        super.onPagePaused();
        router.pauseAll();
    }

    @Override
    public void onPageConfigChanged(Configuration newConfig, boolean portrait) {
        super.onPageConfigChanged(newConfig, portrait);
        router.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Children are notified first, and then the screen is released so the next buildScreen
        // creates a new ComposeScreen.
        router.onPageAction(action);
        if (screen != null) {
            ((ComposeScreen) screen).release();
            screen = null;
        }
    }

    /**
     * Traitement de l'évnement de présence de connectivité.
     *
     * @param hasConnection presence d'une connectivité
     */
    @Override
    public void onConnectionChanged(final boolean hasConnection) {
        // Losing connectivity marks setup and the tutorial as done. For example, if the connection
        // drops during the wizard, the restart below lands on the progress or finish step.
        if (!hasConnection) {
            // permet de s'affranchir des éventuelles étapes du flux
            setupDone.set(true);
            tutorialDone.set(true);
        } else {
            // réactive les astuces tant que la configuration n'est pas faite
            if (!setupDone.get()) {
                TipsOverlayView.setTipsShownSinceLaunch(app, true);
            }
        }
        // si le flux n'est pas terminé
        if (!finished.get()){
            // efface éventuelles sauvegarde
            final NavigationStack stack = app.getNavigationStack();
            if (stack != null){
                stack.clear();
            }
            // relance la navigation vers le démarrage
            final Bundle args = new Bundle();
            args.putBoolean("vlh_bkb_lh", true);
            AnimationHelper.AnimationModes.withReverseAnimation(args);
            this.getNavigator().navigate("/theme/start", args);
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String screenId, final Bundle args) {
        return createScreenView(inflater, parent, screenId, args);
    }

    public ComposeScreen createScreenView(final LayoutInflater inflater, final ViewGroup parent, final String screenId, final Bundle args){
        // The parent's buildScreen is called for its side effects and its return value is ignored.
        // The ComposeScreen is created only once.
        super.buildScreen(inflater, parent, screenId, args);
        final BaseToolbarManager bar = obtainDelegate(screenId, args);
        if (screen == null){
            screen = new ComposeScreen(activity, inflater, parent, bar);
            // permet un déclenchement d'un évenement de routage pour les pages enfant
            ((ComposeScreen) screen).setNotifyOnDetach(true);
        }
        // advanceFlow runs on every build, so a rebuilt screen resumes at the first unfinished
        // step.
        advanceFlow();
        return (ComposeScreen) screen;
    }

    @Override
    protected BaseToolbarManager handleError(String screenId, Bundle args) {
        // On error, a plain toolbar manager with no extra argument is used.
        return new BasicToolbarManager(activity, null);
    }

    /**
     * Prépare le splash hors affichage et le déclare comme route courante.
     */
    public void fillSplashRouter(Bundle args) {
        // Builds the splash detached, with getSplashArgs() rather than the given args, and writes
        // it straight into routes[0] without going through navigateTo. The next attaching
        // navigateTo therefore notifies the splash as the previous route.
        final PageHost pageHost = router.findScreen("/theme/splash");
        if (pageHost instanceof SplashPage) {
            final SplashPage splash = (SplashPage) pageHost;
            splash.createDetached(getSplashArgs());
            // ajout manuel de la route actuelle
            router.routes[0] = "/theme/splash";
        }
    }

    @Override
    public void close() {
        // Closing ends the activity directly, without touching the step flags.
        activity.finish();
    }

    /**
     * Traitement de complétion pour l'écran courant.
     *
     */
    @Override
    public void onReady() {
        // s'affranchit du traitement des étapes d'installation
        setupDone.set(true);
        // Also marks the progress wait as done, so advanceFlow goes straight to the finish step.
        // Both runnables are posted through runOnUiThread in this order, so setEnabled(false)
        // happens before advanceFlow.
        progressHidden.set(true);
        if (activity instanceof PageCallback) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PageCallback) activity).setEnabled(false);
                }
            });
        }
        // poursuit l'affichage initial
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                advanceFlow();
            }
        });
    }

    /**
     * Fait avancer le flux à l'étape suivante.
     */
    protected void advanceFlow() {
        // on ne met à jour l'affichage qu'une fois le splash affiché
        if (splashShown.get()) {
            (router.findScreen("/theme/splash")).onPageAction("/theme/splash");
            if (!setupDone.get()) {
                // The keep-screen-on flag set with the wizard is cleared only in the finish step.
                router.navigateTo("/theme/start/wizard", getWizardArgs());
                // Empeche le verouillage du telephone durant l'operation de configuration.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (!tutorialDone.get()) {
                router.navigateTo("/theme/start/tutorial", getTutorialArgs());
            } else if (!progressHidden.get()) {
                if (!ManagerPreferences.isAppBlocked(activity, false)) {
                    progressHidden.set(true);
                    advanceFlow();
                } else {
                    showProgress();
                }
            } else if (!finished.get()) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // If the activity is already finishing, finished stays false, so a later call can
                // run the finish step again.
                if (!activity.isFinishing()){
                    finished.set(true);
                    // Clearing the stack, hiding progress, setting the theme background, onReset
                    // and content loading happen only for PageCallback activities; other
                    // activities only get finished set.
                    if (activity instanceof PageCallback) {
                        // efface éventuelles sauvegarde
                        final NavigationStack stack = app.getNavigationStack();
                        if (stack != null) {
                            stack.clear();
                        }
                        // quittance de l'affichage du panneau de progression
                        hideProgress(false);
                        // applique le fond du thème
                        android.support.design.widget.WindowBackgroundHelper.get((AppCompatActivity) activity).setBackgroundResource(activity.getResources(), R.drawable.theme_bg);
                        ((PageCallback) activity).onReset();
                        // Splash settings load asynchronously, while cross references are loaded
                        // through a separate call on the same loader.
                        final ThemeContentLoader loader = new ThemeContentLoader(app);
                        loader.loadSplashSettingsAsync();
                        loader.loadCrossReferences();
                    }
                }
            }
        }
    }

    /**
     * Created lazily, and shared by every showAlert call.
     */
    protected SimpleProgressDialog getAlertDialog() {
        if (alertDialog == null) {
            alertDialog = new SimpleProgressDialog(activity);
        }
        return alertDialog;
    }

    /**
     * Arguments de la génération du splash.
     * <p>Par defaut, ignorés </p>
     */
    protected Bundle getSplashArgs() {
        return null;
    }

    /**
     * Arguments de la génération du wizard.
     * <p>Par defaut, ignorés </p>
     */
    protected Bundle getWizardArgs() {
        return null;
    }

    /**
     * Arguments de la génération du didacticiel.
     * <p>Par defaut, ignorés </p>
     */
    protected Bundle getTutorialArgs() {
        // The constructor also calls this method, before a subclass's own fields are initialized,
        // so an override must not depend on them.
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // relais du déclenchement sur les fils
        return router.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // relais du déclenchement sur les fils
        return router.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // relais du déclenchement sur les fils
        return router.onKeyMultiple(keyCode, repeatCount, event) || super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // relais du déclenchement sur les fils
        return router.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public String[] getPermissions() {
        // The flow answers to a single route.
        return new String[]{"/theme/start"};
    }

    @Override
    public void showDefault() {
        // The flag is set before posting, so a showProgress runnable that runs later shows
        // nothing.
        progressHidden.set(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress(false);
                // et le flux continue
                advanceFlow();
            }
        });
    }

    @Override
    public void onNegative() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The NPS widget is shown only for a PageCallback activity that is ready and not
                // finishing.
                if (activity instanceof PageCallback) {
                    if (!activity.isFinishing() && ((PageCallback) activity).isReady()) {
                        NpsHelper.showNpsWidget(activity, getNavigator());
                    }
                }
            }
        });
    }

    @Override
    public void onPositive() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The positive path shows the NPS dialog under the same conditions as the negative
                // path.
                if (activity instanceof PageCallback) {
                    if (!activity.isFinishing() && ((PageCallback) activity).isReady()) {
                        NpsHelper.showNpsDialog(activity);
                    }
                }
            }
        });
    }

    @Override
    public void onDialogPositive() {
        // relaie le clic positif au listener
        if (actionListener != null) {
            // Relays the wizard's positive answer, then finishes the activity if the exit flag
            // stored by showTextDialog is set.
            actionListener.onDialogPositive();
        }
        // si necessaire, fermer la page après l'action
        if (finishOnClose.get()) {
            this.activity.finish();
        }
    }

    @Override
    public void onDialogNegative() {
        // relaie le clic négatif au listener
        if (actionListener != null && screen != null) {
            actionListener.onDialogNegative();
        }
    }
}//fin de classe
