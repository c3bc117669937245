/*
 * Callback that receives a single text message.
 */
package com.welvelia.android.homescope.listeners;

public interface MessageListener {

    void onMessage(String message);
}
