/*
 * Has the same four constructors as AppException, so a catch of AppException also takes service
 * failures, while callers can still catch these alone.
 */
package com.welvelia.android.common.error;

/**
 * Coded error of a service call (network, parsing, cache).
 */
public class ServiceException extends AppException {

    public ServiceException(int code) {
        super(code);
    }

    public ServiceException(int code, Exception cause) {
        super(code, cause);
    }

    public ServiceException(int code, Exception cause, String message) {
        super(code, cause, message);
    }

    public ServiceException(String message) {
        super(message);
    }
}
