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
     * Set app user id
     *
     * @param userId Identifier for the user
     */
    void setUserId(String userId);
    
    /**
     * Set user property for the running app
     * 
     * @param propName User property name
     * @param object User property value
     */
    void setUserProperty (String propName, String object);
    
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
     * Reports progress with a duration and a message; callers give no unit beyond this int.
     */
    void notifyProgress(int duration, String message);
    
    /**
     * Terminate current app tracking session.
     */
    void stop();
    
    /**
     * Set app screen name
     * 
     * @param screen Identifier for the currently displayed screen
     */
    void setScreen (String screen);
    
    /**
     * Track event generated on a screen
     * 
     * @param screen Track page name
     * @param category Identifier for the currently displayed screen
     */
    void trackPage ( String screen, String category );
    
    /**
     * Reset tracking.
     */
    void reset();
    
    /**
     * Tag an ongoing session.
     * 
     * @param tag String uniquely identifying the key.
     */
	void setTag ( String tag );

    /**
     * Tag an ongoing session.
     *
     * @param key String uniquely identifying the key.
     * @param value Value identifying the key.
     */
    void setTagValue ( String key, String value );
}
