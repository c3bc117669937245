/*
 * Checked exception thrown when repeated active-network lookups still find no network.
 */
package com.welvelia.android.network;

public class RetryExhaustedException extends Exception {


    public RetryExhaustedException(String message) {
        super(message);
    }
}
