package com.welvelia.android.b.app;

import android.app.Application;

import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.manager.ManagerHelper;
import com.welvelia.android.sea.common.SeaTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement the reporting strategies for the current application
 */
public class AppReporter extends ManagerHelper {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(AppReporter.class);

    /**
     * Map the error reports in the application objects
     * 
     * @param app
     *            Application to report to
     * @param code
     *            The integer code for the error
     * @param description
     *            The details on the error
     */
    public static void reportError(final Application app, final int code, final String description) {
        // Forward the error notification to the session manager of the application
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().notifyProgress(code, description);
        }
    }

    /**
     * Map the event reports in the application objects
     * 
     * @param app
     *            Application to report to
     * @param usageEvent
     *            Description of the event
     */
    public static void reportFailure(final Application app, final SeaTypes.NpsEvent usageEvent) {
        // Forward the event to the session manager of the application
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().handleNpsEvent(usageEvent);
        }
    }

    /**
     * Map the information reports in the application objects
     * 
     * @param app
     *            Application to report to
     * @param key
     *            The information key
     * @param value
     *            The report message
     */
    public static void logInfo(final Application app, final String key, final String value) {
        // Reports are dropped, with no error and no fallback logging, unless app is a
        // BaseApplication; every method in this class follows the same rule. Info reports become
        // user properties, with key as the property name.
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().setUserProperty(key, value);
        }
    }

    /**
     * Map the event reports in the application objects
     * 
     * @param app
     *            Application to report to
     * @param category
     *            The event category
     * @param action
     *            The action code for the event
     * @param details
     *            The details about the event
     */
    public static void logEvent(final Application app, final String category, final String action, final String details) {
        // The three event fields are forwarded unchanged, and in the same order, to the session
        // manager's logEvent.
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().logEvent(category, action, details);
        }
    }

    /**
     * Map the warning reports in the application objects
     * 
     * @param app
     *            Application to report to
     * @param key
     *            The warning key
     * @param value
     *            The report message
     */
    public static void logWarning(final Application app, final String key, final String value) {
        // Warning reports are routed to trackPage, with key passed as the first argument and value
        // as the second.
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().trackPage(key, value);
        }
    }

    /**
     * Map the debug reports in the application objects
     * 
     * @param app
     *            Application to report to
     * @param key
     *            The debug key
     * @param value
     *            The report message
     */
    public static void logDebug(final Application app, final String key, final String value) {
        // Debug reports are routed to setTagValue on the same session manager that getMonitor()
        // returns in the screen controllers.
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().setTagValue(key, value);
        }
    }

}
