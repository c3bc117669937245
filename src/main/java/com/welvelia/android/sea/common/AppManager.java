package com.welvelia.android.sea.common;

/**
 * App API base for management of all handled features.
 *
 */
public interface AppManager {

    /**
     * Passes a message or key to the manager; the no-op managers ignore it.
     */
    void onMessage( String message );

    int getVersion();
    /**
     * Init app protocol a manager speaks; null is possible from the fallback updater.
     */
    SeaTypes.InitAppVersion getInitVersion ();
}
