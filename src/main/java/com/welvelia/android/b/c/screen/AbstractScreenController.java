package com.welvelia.android.b.c.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.ConfigurationProvider;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.c.navigation.Navigator;
import com.welvelia.android.sea.session.SessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen controller managing both the screen life-cycle and the display management responsibilities
 * It is used between the Application / Activity entities and the final UI which provides the functionality
 */
public abstract class AbstractScreenController<App extends BaseApplication, Screen extends ViewProvider> implements
        StateSaver, PageHost {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractScreenController.class);

    /**
     * Internal reference to the application
     */
    protected final App app;

    /**
     * Internal reference to the hosting activity
     */
    protected final Activity activity;

    /**
     * Controller for the activity hosting the eventual controlled screen
     */
    protected final ActivityController host;

    /**
     * Reference to the screen which is managed by the view controller
     */
    protected Screen screen;

    /**
     * Delegate for the host activity callbacks
     */
    protected final ScreenCallbacks callbacks;

    /**
     * Navigator to be set by the controller, when building the screen. If no
     * explicit value is set, the navigator will always be looked up using the application
     */
    private Navigator navigator;

    /**
     * Constructor with a reference to the Application
     * 
     * @param applicationController
     *            The Activity controller hosting the view handled by this controller
     * @param savedState
     *            The state to be used when re-creating the screen
     */
    public AbstractScreenController(final ActivityController applicationController, final Bundle savedState) {
        super();
        // Store the reference to the context
        this.host = applicationController;

        // Initialize the internal variables for the host activity
        this.activity = host.getActivity();
        // App is erased to BaseApplication, so this cast fails only when the application is not a
        // BaseApplication. A different BaseApplication subclass passes here and fails later,
        // wherever a subclass uses app as its own type.
        this.app = (App) this.activity.getApplication();

        // Only activities implementing ConfigurationProvider supply callbacks. Otherwise callbacks
        // stays null, every delegating method below does nothing, and the key handlers return
        // false.
        if (activity instanceof ConfigurationProvider) {
            // this is handed out, and onCreate runs, while still inside the constructor. Subclass
            // fields are therefore not yet initialised when the callbacks or an onCreate override
            // see them.
            callbacks = ((ConfigurationProvider) activity).createController(this);
        } else {
            callbacks = null;
        }

        // Create based on the contents
        onCreate(savedState);
    }

    /**
     * Split the provided view path so as to extract the arguments corresponding to it
     * 
     * @param fullPath
     *            The full path provided to the controller
     * @param controllerPath
     *            The path handled for the controller
     * @return The view path (split into fragments) corresponding to the path provided originally as
     *         input to the screen controller
     */
    protected static String[] splitPath(final String fullPath, final String controllerPath) {
        // Returns null when fullPath is not longer than controllerPath. The prefix itself is not
        // checked; only its length plus one separator is skipped. "/home/a/b" with "/home" gives
        // ["a", "b"], and "/home/" gives [""].
        String[] viewPath = null;
        // Check that we have an initial path at all to process
        if (fullPath.length() > controllerPath.length()) {
            // Initialize the arguments
            viewPath = fullPath.substring(controllerPath.length() + 1).split("/");
        }
        return viewPath;
    }

    /**
     * Handle the error messages associated with the service
     * 
     * @param defaultKey
     *            The default view id
     * @param args
     *            The arguments provided with the view request
     * @return Whether an error message has been displayed or not
     */
    private boolean handleError(final String defaultKey, final Bundle args) {
        boolean handled = false;
        if (args != null) {
            // getInt yields 0 for a missing key, so 0 means there is no error to show.
            final int errId = args.getInt("application.errorid.key");
            // The alert is shown only when the error targets this very view, that is, when viewId
            // equals the "application.viewId.key" entry of args.
            if (errId != 0 && isCurrentView(defaultKey, args)) {
                // The current view is the one that has been originally set to be loaded, show the alert:
                host.showMessage(errId, args.getString("application.errorcode.key"),
                        args.getString("application.errormsg.key"));
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public final View createPageView(final LayoutInflater layoutInflater, final ViewGroup viewGroup,
            final String viewId, final Bundle args) {
        // When an alert was shown, no screen is built, and screen keeps whatever an earlier call
        // built (null on the first call).
        if (!handleError(viewId, args)) {
            screen = buildScreen(layoutInflater, viewGroup, viewId, args);
        }

        View generatedView = null;
        if (screen != null) {
            // Save the state of the parameters provided to the screen as desired
            if (args != null) {
                // saveState writes into the caller's args bundle, so the screen's state travels
                // with the arguments it was created from.
                saveState(args);
            }

            // Perform the page change
            onViewReady();

            // Retrieve the corresponding view
            generatedView = screen.getView();
        }
        return generatedView;
    }

    /**
     * By default, place all the pages in the <tt>INNER</tt> state so as to ensure a consistent
     * behaviour
     * 
     * {@inheritDoc}
     */
    @Override
    public PageLayout getLayoutFor(final String screenKey, final Bundle args) {
        // Every key gets INNER unless a subclass overrides this.
        return PageLayout.INNER;
    }

    @Override
    public void onPageResult(final int requestCode, final int resultCode, final Intent data) {
        if (callbacks != null) {
            callbacks.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPageConfigChanged(final Configuration newConfig, final boolean oriChangeOnly) {
        if (callbacks != null) {
            callbacks.onConfigurationChanged(newConfig, oriChangeOnly);
        }
    }

    /**
     * Method called for the creation of a controller by its corresponding Activity
     * 
     * @param savedInstanceState
     *            The instance saved during the pause callback
     */
    public void onCreate(final Bundle savedInstanceState) {
        if (callbacks != null) {
            callbacks.onCreate(savedInstanceState);
        }
    }

    /**
     * Navigator setter to be called as soon as possible after the controller creation to ensure a
     * consistent behaviour
     * 
     * @param navi
     *            Navigator to be used when looking up the next screen for the controller to be
     *            generated
     */
    public void setNavigator(final Navigator navi) {
        this.navigator = navi;
    }

    /**
     * Create the inner content for the screen
     * 
     * @param layoutInflater
     *            The inflater to be used for the creation of the view
     * @param viewGroup
     *            The parent container for the view to be created
     * @param viewId
     *            The ID for the view to be created
     * @param args
     *            The arguments provided with the view request
     * @return The generated screen, as a {@link Screen} instance
     */
    public Screen buildScreen(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final String viewId,
            final Bundle args) {
        if (callbacks != null) {
            callbacks.onCreateView(layoutInflater, viewGroup, viewId, args);
        }
        // onCreateView returns nothing, so the screen comes only from createLegacyScreen, which
        // yields null by default. Unless a subclass overrides one of the two, createPageView
        // returns null.
        return createLegacyScreen(viewId, args);
    }

    /**
     * Create the inner content for the screen
     * 
     * @param viewId
     *            The ID for the view to be created
     * @param args
     *            The arguments provided with the view request
     * @return The generated screen, as a {@link Screen} instance
     * @deprecated
     */
    @Deprecated
    public Screen createLegacyScreen(final String viewId, final Bundle args) {
        return null;
    }

    /**
     * Callbacks restore before the screen does. saveState keeps the same order, so both sides see
     * the bundle in the same sequence.
     */
    @Override
    public void restoreState(final Bundle savedInstanceState) {
        if (callbacks != null) {
            callbacks.onRestoreState(savedInstanceState);
        }

        if (screen instanceof StateSaver) {
            ((StateSaver) screen).restoreState(savedInstanceState);
        }
    }

    @Override
    public void onPageDestroyed() {
        if (callbacks != null) {
            callbacks.onDestroy();
            callbacks.releaseScreen();
        }
        // Fires onPageAction once per key this controller declares in getPermissions, the same
        // keys ScreenRegistry stores it under.
        final String[] actions = getPermissions();
        for (final String actionId : actions) {
            onPageAction(actionId);
        }
    }

    @Override
    public void saveState(final Bundle outState) {
        if (callbacks != null) {
            callbacks.onSaveState(outState);
        }

        if (screen instanceof StateSaver) {
            ((StateSaver) screen).saveState(outState);
        }
    }

    /**
     * Check whether the requested view is the current one
     * 
     * @param defaultKey
     *            Default screen key associated to the view currently being checked
     * @param args
     *            Arguments bundle provided to the view currently being checked
     * @return Whether the stated parameters (through the <tt>defaultKey</tt> and
     *         <tt>args</tt>) correspond to the currently set screen to be displayed
     */
    public boolean isCurrentView(final String defaultKey, final Bundle args) {
        // A missing args bundle or a missing key gives null and thus false. defaultKey must not be
        // null.
        String currentKey;
        if (args != null) {
            currentKey = args.getString("application.viewId.key");
        } else {
            currentKey = null;
        }

        // The default key must match the view id stored in the arguments
        return defaultKey.equals(currentKey);
    }

    @Override
    public void onPageResumed() {
        if (callbacks != null) {
            callbacks.onResume();
        }
    }

    @Override
    public void onPagePaused() {
        if (callbacks != null) {
            callbacks.onPause();
        }
    }

    /**
     * Getter for the internal navigator inside the application
     * 
     * @return The navigator to be used for the screen controller for the current application
     */
    protected Navigator getNavigator() {
        // An explicit navigator wins. Otherwise the application navigator is looked up again on each
        // call, so setNavigator(null) brings the fallback back.
        if (navigator != null) {
            return navigator;
        } else {
            return app.getNavigator();
        }
    }

    public void onViewReady() {
        if (callbacks != null) {
            callbacks.onViewReady();
        }
    }

    @Override
    public void onPageReady() {
        if (callbacks != null) {
            callbacks.onViewReady();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Without callbacks the key is never consumed, which leaves it to AbstractNavigator's
        // default handling.
        return callbacks != null && callbacks.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        return callbacks != null && callbacks.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
        return callbacks != null && callbacks.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return callbacks != null && callbacks.onKeyUp(keyCode, event);
    }

    /**
     * Getter for the current monitor which is used in the application base controller
     * 
     * @return The monitor to be used by this screen controller
     */
    protected SessionListener getMonitor() {
        // This is the same session manager that AppReporter reports to.
        return this.app.getSessionManager();
    }

}
