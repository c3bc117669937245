/*
 * Carries an error code, an optional cause and an optional message to the base class; the String
 * constructor gives a message without a code.
 */
package com.welvelia.android.common.error;

import com.welvelia.android.b.error.SfrException;

/**
 * Coded error of the application, as handed to the pages (see ActivityController.setPageListener).
 */
public class AppException extends SfrException {

    public AppException(int code) {
        super(code);
    }

    public AppException(int code, Exception cause) {
        super(code, cause);
    }

    public AppException(int code, Exception cause, String message) {
        super(code, cause, message);
    }

    public AppException(String message) {
        super(message);
    }
}
