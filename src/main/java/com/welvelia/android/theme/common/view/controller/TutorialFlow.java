package com.welvelia.android.theme.common.view.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.theme.common.view.flow.FlowListener;
import com.welvelia.android.theme.common.view.data.TutorialData;
import com.welvelia.android.theme.common.view.screen.TutorialScreen;
import com.welvelia.android.theme.content.loader.ThemeContentLoader;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic tutorial flow.
 */
public abstract class TutorialFlow<T extends BaseApplication> extends ThemeScreen implements TutorialScreen.TutorialListener,
        ThemeContentLoader.TutorialCallback {
    private static final Logger log = LoggerFactory.getLogger(TutorialFlow.class);

    private FlowListener tutorialListener = null;
    protected String screenId;
    /**
     * Liste des pages de l'intro.
     */
    protected List<TutorialData> tutorials = new ArrayList<>();
    /**
     * Ressource de fond du didacticiel.
     */
    protected int initialPage = 0;

    public TutorialFlow(ActivityController host, Bundle args) {
        super(host, args);
    }

    /**
     * Mémorise la ressource de fond du didacticiel fournie dans les arguments.
     */
    public static void saveInitialPage(Context context, Bundle args) {
        // Only a non-zero value is stored, so a missing or zero value never overwrites one saved
        // earlier.
        if (args != null) {
            final int bkbr = args.getInt("ttc_bki_br", 0);
            if (bkbr != 0) {
                PrefsHelper.setPersistentInt(context, "theme_ttc_pki_br", bkbr);
            }
        }
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String screenId, Bundle params) {
        // Only the start tutorial id gets the inner layout. Every other id, including
        // "/theme/tutorial", gets the outer layout.
        return screenId.equals("/theme/start/tutorial") ? PageHost.PageLayout.INNER : PageHost.PageLayout.OUTER;
    }

    @Override
    public void onFailure() {
        // incapable d'obtenir les paramètres, passer à la fin du didacticiel.
        if (tutorialListener != null) {
            tutorialListener.onStepCompleted("/theme/start/tutorial");
        } else {
            // permet la quittance de l'intro en renseignant l'erreur.
            if (screen != null) {
                ((TutorialScreen) screen).setErrorVisible(true);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onDetached(ViewProvider delegate) {
        // Any ViewProvider that is not a TutorialScreen fails the cast with a ClassCastException.
        setDelegate((TutorialScreen) delegate);
    }

    /**
     * Définit l'écouteur de signal de fin du didcticiel.
     * <p>Permet le rebond de la complétion de l'étape</p>
     *
     * @param listener l'objet en charge de transferer l'information
     */
    public void setTutorialListener(FlowListener listener) {
        this.tutorialListener = listener;
    }

    public void setDelegate(TutorialScreen delegate) {
        super.onDetached(delegate);
        delegate.release();
    }

    /**
     * Libère l'écran.
     */
    @Override
    public void onPageAction(String overrideId) {
        super.onPageAction(overrideId);
        // Clearing the screen makes the next build create a new TutorialScreen.
        screen = null;
    }

    /**
     * Design or update the list of tutorial pages.
     *
     * @param data list of page data
     */
    public void setTutorials(ArrayList<TutorialData> data) {
        // A null list becomes an empty one, so tutorials is never null after this call.
        if (data != null) {
            tutorials = data;
        } else {
            tutorials = new ArrayList<>();
        }
    }

    @Override
    public void onLoaded(final List<TutorialData> tutorials) {
        // mémorisation liste données pages
        this.tutorials = tutorials;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle args) {
        return createTutorialView(inflater, parent, screenId, args);
    }

    @Override
    public void onCompleted() {
        // Once the refresh completes, the tutorial list is loaded from the cache.
        new ThemeContentLoader(app).loadTutorials(this);
    }

    public TutorialScreen createTutorialView(LayoutInflater inflater, ViewGroup parent, String overrideId, Bundle args) {
        super.buildScreen(inflater, parent, overrideId, args);
        screenId = overrideId;
        final BaseToolbarManager bar = obtainDelegate(overrideId, args);
        if (screen == null) {
            screen = new TutorialScreen(activity, inflater, parent, bar);
            // écoute les actions de l'écran
            ((TutorialScreen) screen).setListener((TutorialScreen.TutorialListener) this);
        }
        // The close label is shown only for the "/theme/tutorial" id.
        if ("/theme/tutorial".equals(overrideId)) {
            ((TutorialScreen) screen).showCloseLabel();
        }
        // The toolbar is always hidden on this screen.
        bar.setVisibility(View.GONE);
        // récupére les valeurs paramétrées, pour retrouver les pages de l'intro
        boolean directLoad = false;
        if (args != null) {
            // ressource de fond fournie en argument
            initialPage = args.getInt("ttc_bki_br", 0);
            // recherche des données dans l'objet parcéable. Si présent, déjà chargé
            if (args.containsKey("ttc_bk_l")) {
                final ArrayList<TutorialData> list = args.getParcelableArrayList("ttc_bk_l");
                setTutorials(list);
                onLoaded(tutorials);
                directLoad = true;
            }
        }
        if (initialPage == 0) {
            // ressource de fond (valeur persistante)
            initialPage = PrefsHelper.getPersistentInt(app, "theme_ttc_pki_br", 0);
        }
        // s'assure que l'affichage d'erreur est absent
        ((TutorialScreen) screen).setErrorVisible(false);
        // The start id fetches the tutorial list, and any other id loads it.
        if (!directLoad) {
            if ("/theme/start/tutorial".equals(overrideId)) {
                new ThemeContentLoader(app).refreshTutorials(this);
            } else {
                new ThemeContentLoader(app).loadTutorials(this);
            }
        }
        // applique la ressource de fond
        applyInitialPage();
        return (TutorialScreen) screen;
    }

    /**
     * Exécute la notification de fin de la lecture du didacticiel utilisateur.
     */
    protected void finishTutorial() {
        // Without a listener, completion goes back to the previous page instead of advancing a flow.
        if (tutorialListener != null) {
            tutorialListener.onStepCompleted("/theme/start/tutorial");
        } else {
            // retour pour l'activité de liste par exemple
            getNavigator().resumeLastDefault();
        }
    }

    @Override
    public void onStart() {
        finishTutorial();
    }

    @Override
    public void onClose() {
        finishTutorial();
    }

    /**
     * Applique la ressource de fond du didacticiel.
     */
    protected void applyInitialPage() {
        // Nothing is applied when no background is set or no screen exists.
        if (initialPage != 0 && screen != null) {
            // For the start id, the background goes to the activity and the panel's own background
            // is cleared. For other ids, the panel itself gets the background.
            if ("/theme/start/tutorial".equals(screenId)) {
                // alimente l'arrière plan déjà affiché
                android.support.design.widget.WindowBackgroundHelper.get((AppCompatActivity) activity).setBackgroundResource(activity.getResources(), initialPage);
                // efface l'arriere plan du panneau
                ((TutorialScreen) screen).setBackgroundResource(0);
            } else {
                ((TutorialScreen) screen).setBackgroundResource(initialPage);
            }
        }
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/theme/tutorial", "/theme/start/tutorial"};
    }
}
