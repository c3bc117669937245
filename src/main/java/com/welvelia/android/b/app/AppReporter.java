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
     * Map the NPS scores in the application objects
     * 
     * @param app
     *            Application to report to
     * @param score
     *            The score the user selected
     * @param comment
     *            The user's comment
     */
    public static void reportNpsScore(final Application app, final int score, final String comment) {
        // Forward the NPS score to the session manager of the application
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().logNpsScore(score, comment);
        }
    }

    /**
     * Map the event reports in the application objects
     * 
     * @param app
     *            Application to report to
     * @param npsEvent
     *            The NPS event
     */
    public static void reportNpsEvent(final Application app, final SeaTypes.NpsEvent npsEvent) {
        // Forward the event to the session manager of the application
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().handleNpsEvent(npsEvent);
        }
    }

    /**
     * Map the user actions in the application objects
     * 
     * @param app
     *            Application to report to
     * @param key
     *            The user action
     * @param value
     *            The report message
     */
    public static void logUserAction(final Application app, final String key, final String value) {
        // Reports are dropped, with no error and no fallback logging, unless app is a
        // BaseApplication; every method in this class follows the same rule. User actions become
        // "user_action" events, with key as the action.
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().logUserAction(key, value);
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
     * Map the page views in the application objects
     * 
     * @param app
     *            Application to report to
     * @param key
     *            The page
     * @param value
     *            The report message
     */
    public static void logPageView(final Application app, final String key, final String value) {
        // Page views are routed to logPageView, with key passed as the first argument and value
        // as the second.
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().logPageView(key, value);
        }
    }

    /**
     * Map the error reports in the application objects
     * 
     * @param app
     *            Application to report to
     * @param key
     *            The error key
     * @param value
     *            The report message
     */
    public static void logError(final Application app, final String key, final String value) {
        // Error reports are routed to logError on the same session manager that getMonitor()
        // returns in the screen controllers.
        if (app != null && app instanceof BaseApplication) {
            ((BaseApplication) app).getSessionManager().logError(key, value);
        }
    }

}
