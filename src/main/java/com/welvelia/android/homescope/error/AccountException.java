/*
 * Carries an account error code; the constructor only passes that code on to CodedException.
 */
package com.welvelia.android.homescope.error;

/**
 * Error of the account: missing credentials (-101, -102) or an account without any module (-107).
 */
public class AccountException extends CodedException {

    public AccountException(int code) {
        super(code);
    }
}
