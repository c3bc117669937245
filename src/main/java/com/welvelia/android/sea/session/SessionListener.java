package com.welvelia.android.sea.session;

import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.sea.errors.ErrorListener;

/**
 * Application tracking (analytics) API.
 * 
 */
public interface SessionListener extends ErrorListener {
    /**
     * Begins a tracking session; stop() ends it.
     */
    void start();

    /**
     * Start a tracking session
     *
     * @param origin How the session was started ("auto", "resume", "manual"...)
     */
    void startSession(String origin);
    
    /**
     * Log a user action
     * 
     * @param action The user action
     * @param detail Detail of the action
     */
    void logUserAction (String action, String detail);
    
    /**
     * Track event on a sub screen / substep of a screen
     * 
     * @param category Event category
     * @param event Event name
     * @param label Event label
     */
    void logEvent(String category, String event, String label);
    
    /**
     * Track update event on a Nps dialog screen
     *
     * @param npsEvent Action performed on the screen
     */
    void handleNpsEvent(SeaTypes.NpsEvent npsEvent);
    
    /**
     * Logs the NPS score the user selected and the comment.
     */
    void logNpsScore(int score, String comment);
    
    /**
     * Terminate current app tracking session.
     */
    void stop();
    
    /**
     * Log the launch of another app
     * 
     * @param packageName Package of the launched app
     */
    void logAppLaunch (String packageName);
    
    /**
     * Log a page view
     * 
     * @param page The page name
     * @param detail Detail of the page
     */
    void logPageView ( String page, String detail );
    
    /**
     * Reset tracking.
     */
    void reset();
    
    /**
     * Log a redirect to the store page of an app.
     * 
     * @param packageName Package of the app
     */
	void logStoreRedirect ( String packageName );

    /**
     * Log an error.
     *
     * @param key String uniquely identifying the key.
     * @param value Value identifying the key.
     */
    void logError ( String key, String value );
}
