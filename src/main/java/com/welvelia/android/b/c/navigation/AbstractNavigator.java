package com.welvelia.android.b.c.navigation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.welvelia.android.app.PageHost;
import com.welvelia.android.b.c.screen.ScreenFactory;
import com.welvelia.android.b.c.screen.ScreenRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract navigator to serve as a basic template for it
 */
public abstract class AbstractNavigator implements KeyEvent.Callback, IntentHandler {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractNavigator.class);

    /**
     * Registered screen list for any of the used screens. The registry is used to
     * increase performance for view lookups
     */
    protected ScreenRegistry screens;

    /**
     * Intent queue handler to be used if necessary for going through an event queue
     */
    protected Handler handler = null;

    /**
     * Basic Constructor used to initialize the internal data
     */
    public AbstractNavigator() {
        // Reinitialize the internal variables
        screens = new ScreenRegistry();
        // Handler() binds to the Looper of the constructing thread, so the navigator must be
        // created on a thread that has one, normally the main thread; otherwise this throws.
        handler = new Handler();
    }

    /**
     * Pause all the running views so as to reduce the current memory
     * footprint and suspend processing for all known active views
     */
    public void pauseAll() {
        // Pause all the screens tracked as part of the navigation process:
        final ArrayList<PageHost> loaded = new ArrayList<PageHost>();
        for (final Iterator<PageHost> iter = screens.values().iterator(); iter.hasNext();) {
            final PageHost scr = iter.next();
            // A host registered under several keys appears several times in values(); this list
            // ensures each host is notified once. contains() is linear, so the cost grows with the
            // square of the number of registered keys.
            if (!loaded.contains(scr)) {
                loaded.add(scr);
                scr.onPagePaused();
            }
        }
    }

    /**
     * The <tt>onActivityResult</tt> method of the navigator. Use this method
     * to pass the results of an activity to the active screens
     * 
     * @param requestCode
     *            The code for the request activity has been built
     * @param resultCode
     *            The code which was received upon completion of the activity
     * @param data
     *            The data which was sent back
     */
    public void dispatchActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Keys are resolved with parent-path fallback, so two active keys that map to the same
        // controller deliver the result to it twice.
        for (final String key : getActiveKeys()) {
            final PageHost screenController = screens.findScreen(key);
            if (screenController != null) {
                screenController.onPageResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Method called when a new intent is received by the current application and
     * to be handled using the current navigator
     * 
     * @param intent
     *            The intent to be processed as part of the Browse path which it
     *            involves
     */
    @Override
    public void handleIntent(final Intent intent) {
        // Retrieve the extra data statically
        final Bundle data = intent.getExtras();
        // Get screen target to be displayed
        final Uri screenPath = intent.getData();
        // Intents without data are ignored. The extras are captured now, not when the posted task
        // runs.
        if (screenPath != null) {
            // Post the navigation request to the handler
            handler.post(new Runnable() {
                // Because the request is posted, navigateTo runs on a later looper pass after
                // handleIntent returns. When called from Navigator.navigateTo, the stack push has
                // already happened by then.
                @Override
                public void run() {
                    // Refresh the target screen
                    navigateTo(screenPath.getPath(), data);
                }
            });
        }
    }

    /**
     * Configuration change callback for the current navigator. Use this method
     * to indicate that the components must rebuild themselves as part of the configurationChange
     */
    public void onConfigurationChanged(final Configuration newConfig) {

    }

    /**
     * Method called upon the creation of the navigator to be invoked from the activity owning it
     * 
     * @param savedInstanceState
     *            The instance saved during the pause callback
     */
    public void onCreate(final Bundle savedInstanceState) {

    }

    /**
     * Set up a fallback factory
     * 
     * @param genericFactory
     *            The factory to be used in last resort for generating a new
     *            screen if none is found for the corresponding key
     */
    public void setFallbackFactory(final ScreenFactory genericFactory) {
        screens.setFallback(genericFactory);
    }

    /**
     * Generic method to load a new screen
     * 
     * @param screenId
     *            The screen identifier which allows matching the identifier of the view to be used
     *            inside the application navigator.
     * @param args
     *            The arguments associated to the identifier
     */
    public abstract void navigateTo(String screenId, Bundle args);

    /**
     * Register a bunch of new views into the current navigator
     * 
     * @param viewsMap
     *            The list of views to be registered. The keys used for the look
     *            ups are the ones provided by the <code>getPermissions()</code>
     *            method.
     */
    public void registerScreens(final PageHost... viewsMap) {
        screens.registerScreens(viewsMap);
    }

    /**
     * The <tt>onOptionsItemSelected</tt> method of the navigator. Use this method to indicate that
     * an option has been selected to determine in case it corresponds to the current one.
     * 
     * @param item
     *            The selected item menu which has been selected by the user
     * @return Whether the option corresponds to the current choice or not
     */
    @SuppressLint("InlinedApi")
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean resumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the action bar home item is handled, and it is reported to onBackPressed as
                // an action bar back.
                resumed = onBackPressed(true);
                break;
            default:
                break;
        }
        return resumed;
    }

    /**
     * Check whether the current navigator supports the <tt>Back</tt> functionality and perform the
     * associated action. The implementation deals with the mechanism which provides the buffer and
     * history maintaining functionality that is offered to the navigator.
     * 
     * @param fromActionBar
     *            Indicates whether the back navigation was triggered by explicitly choosing the
     *            <tt>Back</tt> item from the Action Bar or from an Activity <tt>Back</tt> key
     *            press event.
     * @return Whether the <tt>onBack</tt> event has been handled by the application or not
     */
    public abstract boolean onBackPressed(boolean fromActionBar);

    @Override
    public Bundle filterBundleIn(final Bundle extra) {
        // Identity pass-through. Navigator.resumeLast merges the result into the reloaded screen's
        // arguments, so the leaving screen's args are carried over unchanged.
        return extra;
    }

    /**
     * Pause callback for the current navigator. Use this method to pause the active components and
     * so as to save their own navigation stack for future use
     */
    public void onPause() {

    }

    @Override
    public boolean canHandle(final Intent intent) {
        boolean handled = false;
        // We can handle the provided intent if and only if we have a known screen associated to it
        final Uri targetPath = intent.getData();
        if (targetPath != null) {
            // findScreen may build and register a screen through the fallback factory, so this
            // check can have that side effect.
            handled = (screens.findScreen(targetPath.getPath()) != null);
        }
        return handled;
    }

    @Override
    public Bundle filterBundleOut(final Bundle service) {
        // Identity pass-through. resumeLast then writes into the returned bundle, so an override
        // must return a mutable, non-null Bundle.
        return service;
    }

    /**
     * Resume callback for the current navigator. Use this method to resume the active components
     * before starting any further processing.
     */
    public void onResume() {

    }

    @Override
    public boolean needsStack(final Intent intent) {
        // Matches the IntentHandler contract: with no stack of its own, getStack answers null and
        // Navigator uses its default stack.
        return false;
    }

    @Override
    public NavigationStack getStack(final Intent intent) {
        return null;
    }

    /**
     * Restart all the views
     */
    public void resumeAll() {
        // Notify each registered screen once
        final ArrayList<PageHost> loaded = new ArrayList<PageHost>();
        for (final Iterator<PageHost> iter = screens.values().iterator(); iter.hasNext();) {
            final PageHost scr = iter.next();
            if (!loaded.contains(scr)) {
                loaded.add(scr);
                // Same once-per-host rule as pauseAll.
                scr.onPageResumed();
            }
        }
    }

    /**
     * Method called to destroy all the corresponding views when the code is to be finally flushed
     * out.
     */
    public void destroyAll() {
        screens.destroyAll();
    }

    /**
     * Retrieve all the active keys for the current navigator from the top to the bottom so that the
     * current screen is the first returned
     * 
     * @return The list of the active screen keys
     */
    public abstract List<String> getActiveKeys();

    /**
     * Generic implementation of the end loop method for the navigation protocol
     * 
     * @return Whether the current screen can go back or not
     */
    public boolean goBack() {
        // If we reach this method, the current processing task will navigate
        // normally through the normal navigation history.
        return onBackPressed(false);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Pass the event to all the running screen controllers
        boolean consumed = false;
        for (final String key : getActiveKeys()) {
            final PageHost screenController = screens.findScreen(key);
            if (screenController != null) {
                // |= is used rather than ||, so every active screen gets the event even after one
                // has consumed it.
                consumed |= screenController.onKeyDown(keyCode, event);
            }
        }
        return consumed;
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        // Pass the event to all the running screen controllers
        boolean consumed = false;
        for (final String key : getActiveKeys()) {
            final PageHost screenController = screens.findScreen(key);
            if (screenController != null) {
                consumed |= screenController.onKeyLongPress(keyCode, event);
            }
        }
        return consumed;
    }

    @Override
    public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
        // Pass the event to all the running screen controllers
        boolean consumed = false;
        for (final String key : getActiveKeys()) {
            final PageHost screenController = screens.findScreen(key);
            if (screenController != null) {
                consumed |= screenController.onKeyMultiple(keyCode, repeatCount, event);
            }
        }
        return consumed;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Pass the event to all the running screen controllers
        boolean consumed = false;
        for (final String key : getActiveKeys()) {
            final PageHost screenController = screens.findScreen(key);
            if (screenController != null) {
                consumed |= screenController.onKeyUp(keyCode, event);
            }
        }
        // Default back handling applies only when no active screen consumed the key up.
        if (!consumed) {
            // In case none of the screen has consumed the event, handle it as the default:
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Repeated events (getRepeatCount() > 0) do not navigate back.
                    if (event.getRepeatCount() == 0) {
                        // Handle backward navigation
                        consumed = goBack();
                    }
                    break;
                default:
                    break;
            }
        }
        return consumed;
    }
}
