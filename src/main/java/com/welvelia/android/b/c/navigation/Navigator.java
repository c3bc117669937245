package com.welvelia.android.b.c.navigation;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welvelia.android.app.BaseApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The navigator defining a class which is able to handle any object using its
 * associated URL.
 */
public class Navigator {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(Navigator.class);

    /**
     * Intent handlers for the navigator to be used when trying to navigate to a given intent.
     * Those entries are kept as a list of SoftReferences, in their registration order.
     */
    protected final ArrayList<SoftReference<IntentHandler>> handlers;

    /**
     * The current stack which may be altered by the control screens (among others)
     */
    protected NavigationStack stack;

    /**
     * Reference to the outer application
     */
    protected BaseApplication app;

    /**
     * Application object to be used as a reference for the navigation when it goes 
     * beyond an eventual current Application object
     */
    protected Application application;

    /**
     * Base URL for the current navigator in order to match the URL established through
     * the manifest
     */
    protected final String baseUrl;

    /**
     * Base constructor for the navigator with an application reference
     * 
     * @param theApplication
     *            Application implementing a base application behaviour
     * @param urlBase
     *            Base Url for the current navigator, as declared in the manifest
     */
    public Navigator(final Application theApplication, final String urlBase) {
        // Initialize the handlers
        handlers = new ArrayList<SoftReference<IntentHandler>>();
        // Save a reference to the application
        this.application = theApplication;
        // Without a BaseApplication, app stays null. navigateTo then always pushes onto the stack,
        // and it always drops requests flagged loadViewFromBackground.
        if (this.application instanceof BaseApplication) {
            this.app = (BaseApplication) this.application;
        } else {
            app = null;
        }
        this.baseUrl = urlBase;
    }

    /**
     * Constructor with a reference to the base application and its managed content
     * 
     * @param baseApp
     *            The base application for which the navigator is built
     */
    public Navigator(final BaseApplication baseApp) {
        // Initialize the handlers
        handlers = new ArrayList<SoftReference<IntentHandler>>();
        // Save a reference to the application
        application = baseApp;
        this.app = baseApp;
        // baseUrl is the application URL prefix here. navigateTo appends absPath to it verbatim, adding no
        // separator.
        baseUrl = baseApp.getUrlPrefix();
    }

    /**
     * Getter for the current stack to be used
     * 
     * @return The navigation stack held by the current navigator
     */
    public NavigationStack getStack() {
        // Null until setStack. navigateTo then skips its default push, and resumeLast returns
        // false.
        return stack;
    }

    /**
     * Setter for the internal stack
     * 
     * @param stack
     *            Stack to be used for the navigator
     */
    public void setStack(final NavigationStack stack) {
        this.stack = stack;
    }

    /**
     * Register a new handler inside the current one
     * 
     * @param handler
     *            The handler to be added in case it is not already known. A {@code null}
     *            value is ignored.
     */
    public void registerHandler(final IntentHandler handler) {
        if (handler != null) {
            // Check inside the current list of handlers if the item is not already
            // registered.
            boolean found = false;
            for (final SoftReference<IntentHandler> ref : this.handlers) {
                // Handlers are matched by identity. Cleared references are left in the list here
                // and are pruned only by unregisterHandler.
                if (ref.get() == handler) {
                    found = true;
                    break;
                }
            }

            // Either we have reached the whole list or we found the handler:
            // check the corresponding status and add the handler if necessary.
            if (!found) {
                // Only a soft reference is kept, so the caller must hold the handler strongly.
                // Otherwise it may vanish from dispatch without unregisterHandler being called.
                this.handlers.add(new SoftReference<IntentHandler>(handler));
            }
        }

    }

    /**
     * Remove the specified handler from the handler registry
     * 
     * @param handler
     *            The handler to be removed. It is searched inside the handler registry by
     *            identity. All occurrences of the found entry, as well as the cleared references,
     *            will be removed. A null value is ignored.
     */
    public void unregisterHandler(final IntentHandler handler) {
        if (handler != null) {
            // Retrieve the reference to the handler inside the registered
            // list and suppress all occurrences.
            final Iterator<SoftReference<IntentHandler>> iter = this.handlers.iterator();
            while (iter.hasNext()) {
                final SoftReference<IntentHandler> wHandler = iter.next();
                final IntentHandler h = wHandler.get();
                // This also prunes references the collector has already cleared.
                if (h == null || h == handler) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Base navigation method without any arguments
     * 
     * @param absPath
     *            Absolute path in which the next page to be loaded is to be found
     */
    public void navigate(final String absPath) {
        // We can use the navigate method, thereby
        navigate(absPath, null);
    }

    /**
     * Base navigation method with any arguments
     * 
     * @param absPath
     *            Absolute path in which the next page to be loaded is to be found
     * @param parameters
     *            Parameters explaining the request exactly. Those parameters will be passed along
     *            in the Intent.
     */
    public void navigate(final String absPath, final Bundle parameters) {
        // We can use the navigate method, thereby
        navigateTo(absPath, parameters, parameters);
    }

    /**
     * Base generic method for the application navigation
     * 
     * @param absPath
     *            Absolute path in which the next page to be loaded is to be found
     * @param parameters
     *            The parameters for the current view to be reused as such as part of the boolean
     *            handling (next view)
     * @param serviceArgs
     *            The arguments to be passed as to the service corresponding to this request
     */
    public void navigateTo(final String absPath, final Bundle parameters, final Bundle serviceArgs) {
        // Skip the navigation when the request asks to be loaded from background while the
        // application is not known to be in foreground
        if ((app != null && app.isInForeground()) || serviceArgs == null
                || !serviceArgs.getBoolean("loadViewFromBackground", false)) {
            // Send the View related to the current action to be done
            final Uri targetPage = Uri.parse(this.baseUrl + absPath);
            // Reached unless the request carries loadViewFromBackground=true and the application
            // is not known to be in the foreground.
            final Intent intent = new Intent(Intent.ACTION_VIEW, targetPage);
            // startActivity below is called on the Application, not an Activity, and Android
            // requires NEW_TASK for that.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Save the service parameters in the intent
            if (serviceArgs != null && !serviceArgs.isEmpty()) {
                // An empty bundle is not attached, so receivers get null from getExtras() rather
                // than an empty Bundle.
                intent.putExtras(serviceArgs);
            }

            // Load the desired view:
            try {
                // Pass through the current handlers until one can handle
                // the associated navigation intent
                boolean success = false;
                // Handlers are tried in registration order, and the first that accepts the intent
                // wins. Cleared references are skipped.
                for (final SoftReference<IntentHandler> wHandler : this.handlers) {
                    final IntentHandler handler = wHandler.get();
                    if (handler != null && handler.canHandle(intent)) {
                        // Check whether an alert can be shown to the user:
                        if (this.app == null || this.app.shouldHandleAlert(absPath, parameters)) {
                            // Push the navigation state so as to ensure a proper navigation may be
                            // resumed if necessary. In case of a dedicated stack for the handler,
                            // use it. Otherwise, just use the current navigation stack.
                            NavigationStack stack2store;
                            // The stack is pushed before handleIntent, so the handler, and
                            // AbstractNavigator's posted navigateTo, already see the new top.
                            if (handler.needsStack(intent)) {
                                // Use the specific stack specified by the handler
                                stack2store = handler.getStack(intent);
                            } else {
                                // Use the default stack for this navigator:
                                stack2store = this.stack;
                            }
                            if (stack2store != null) {
                                // The stored args are parameters, not serviceArgs. resumeLast
                                // relies on this when it passes different bundles for the two.
                                stack2store.push(absPath, parameters);
                            }
                        }

                        // Actually handle the intent according to the handler:
                        handler.handleIntent(intent);

                        // Consider the intent as handled:
                        success = true;
                        // shouldHandleAlert gates only the push; the handler runs either way.
                        break;
                    }
                }

                // Check the success status: if false, continue processing
                // the navigation:
                if (!success) {
                    // With no accepting handler, the system resolves the intent. If no activity
                    // matches, ActivityNotFoundException skips the push below, so the stack
                    // records only launched paths.
                    this.application.startActivity(intent);

                    // Push the request into the target stack and so as to ensure
                    // a consistent backward navigation
                    if (stack != null) {
                        // Check whether we can handle an alert for the current action
                        // based on the input action
                        if (app == null || app.shouldHandleAlert(absPath, parameters)) {
                            // Only the default stack is used here; handler stacks take no part.
                            stack.push(absPath, parameters);
                        }
                    }
                }
            } catch (final ActivityNotFoundException e) {
                // No activity could be found for the intent
            }
        }
    }

    /**
     * Resume the last navigation phase. This method will perform
     * a navigate back and then reload the view which is now on the
     * top of the screen.
     * 
     * @param additionArgs
     *            The additional arguments which have been be relayed back onto the
     *            next view to be loaded.
     * @return Whether the process was performed or not
     */
    public boolean resumeLast(final Bundle additionArgs) {
        // Arguments are copied rather than reused for the restored screen.
        return resumeLast(additionArgs, false);
    }

    /**
     * Resume the last navigation phase. This method will perform
     * a navigate back and then reload the view which is now on the
     * top of the screen.
     * 
     * @param additionArgs
     *            The additional arguments which have been be relayed back onto the
     *            next view to be loaded.
     * @param trimArgs
     *            Whether the arguments are to be trimmed when reloading them (in case of big bundles
     *            in particular)
     * @return Whether the process was performed or not
     */
    public boolean resumeLast(final Bundle additionArgs, final boolean trimArgs) {
        if (this.stack == null) {
            return false;
        } // else the stack is defined and we may proceed
          // Pop the last entry (last URL) which we do not intend to process
          // in this method. We only need its last element
        final NavigationStack.StackEntry entry = this.stack.popEntry();
        // This first pop removes the screen being left; its args feed vData below.
        if (entry == null) {
            return false;
        } // else pop the entry

        // The previous key for the request which is to renavigate
        // once again in the current case.
        final String lastKey = entry.screenKey;

        // With a single entry, that entry is already gone: false is returned, but the stack is now
        // empty.
        if (this.stack.isEmpty()) {
            // Nothing left to navigate back to
            return false;
        }

        // In this initial phase, update the state of the current parameters
        // to reflect the current view. This allows in particular the
        // caller to send some information for the current state and
        // have it restored.
        final Bundle vData = new Bundle();

        // Check whether some additional data could be used
        // for restoring the current state of the screen
        for (final SoftReference<IntentHandler> ref : this.handlers) {
            final IntentHandler handle = ref.get();
            if (handle != null) {
                // Every live handler contributes, and later handlers overwrite keys set by earlier
                // ones.
                vData.putAll(handle.filterBundleIn(entry.args));
            }
        }

        // Pop the last element once again to access the last screen which has generated
        // the current layout. This entry will be the one which we reuse
        // for the generation and from which the navigation will be
        // resumed.
        final NavigationStack.StackEntry lastStackEntry = this.stack.popEntry();
        if (lastStackEntry == null) {
            return false;
        }

        // Compute the parameters associated to the new screen to be displayed,
        // but only if they need to be cloned.
        Bundle vParam = null;
        // With trimArgs, the stored Bundle itself is reused, and the putAll calls below modify it.
        // Otherwise a copy is made, and the entry's args stay untouched.
        if (trimArgs || lastStackEntry.args == null) {
            // No arguments to be passed or they need to be trimmed
            vParam = lastStackEntry.args;
        } else {
            // Retrieve the previous path in order to load it again:
            vParam = new Bundle();
            vParam.putAll(lastStackEntry.args);
        }

        // Ensure the part to be sent to the loaded view is not null
        if (vParam == null) {
            vParam = new Bundle();
        }

        // Add the eventual additional data to the arguments that must be sent to the view.
        // We need to load the view as such with its desired arguments:
        for (final SoftReference<IntentHandler> ref : this.handlers) {
            final IntentHandler handler = ref.get();
            if (handler != null) {
                // Handlers are chained: each one receives the previous one's result.
                vParam = handler.filterBundleOut(vParam);
            }
        }

        // Insert the view data, overriding the existing parameters if needed
        vParam.putAll(vData);

        // Set the information demonstrating that the navigation has been performed
        // using the back buttons:
        vParam.putBoolean("loading_view_back", true);
        // Merge order, where the last write wins: previous args, leaving screen data, these back
        // markers, saved state, additionArgs.
        vParam.putString("vlm_bks_bv", lastKey);

        // Insert the state part into the next screen to be processed.
        // We cannot set it a separate argument so, we put it in the
        // general parameters:
        if (lastStackEntry.savedState != null) {
            // Add the saved state so that the screen may restore in the way
            // it saved it at pausing
            vParam.putAll(lastStackEntry.savedState);
        }

        // Insert the content for the arguments passed as input.
        // Override the data by the ones sent as input of the method call:
        if (additionArgs != null) {
            // additionArgs goes last, so it overrides every other source.
            vParam.putAll(additionArgs);
        }

        // Navigate back to the previous screen. The navigateTo call is received by
        // any of the current handlers so as to allow local handling to take over the navigation.
        navigateTo(lastStackEntry.screenKey, (trimArgs ? vParam : lastStackEntry.args), vParam);
        // The navigateTo above may push the restored key again as a new entry, without the popped
        // entry's savedState and placement. True is returned even if navigateTo skipped the
        // request or found no activity.
        return true;
    }

    /**
     * Resume the last navigation state
     * 
     * @return Whether the navigation could be proceeded or not
     */
    public boolean resumeLastDefault() {
        // Use the default implementation with nothing:
        return resumeLast(null);
    }
}
