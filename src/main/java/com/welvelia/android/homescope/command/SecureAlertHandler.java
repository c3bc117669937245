/*
 * Only passes the listener on; all parsing and reporting come from PlainAlertHandler.
 */
package com.welvelia.android.homescope.command;

import com.welvelia.android.homescope.listeners.ItemsListener;

/**
 * Alert handler for the homescope accounts (isHomescopeAccount), whose ALHU and AOHU services answer with the
 * same alert document as ALU and AOU (see PlainAlertHandler).
 */
public class SecureAlertHandler extends PlainAlertHandler {

    public SecureAlertHandler(final ItemsListener listener) {
        super(listener);
    }
}
