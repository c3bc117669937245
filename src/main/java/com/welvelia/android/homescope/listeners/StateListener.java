/*
 * Callback notified when a boolean main state changes.
 */
package com.welvelia.android.homescope.listeners;

public interface StateListener {

    void onStateChanged(final boolean mainState);
}
