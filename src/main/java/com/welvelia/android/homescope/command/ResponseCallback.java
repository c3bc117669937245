package com.welvelia.android.homescope.command;

import com.welvelia.android.common.error.ServiceException;

/**
 * Generic call back provided to asynchronous commands
 */
public interface ResponseCallback {

    /**
     * Called in case of command success
     * @param result result of the asynchronous process
     * @param args optional extra arguments provided earlier to the command
     */
    void onSuccess(Object result, Object... args);

    /**
     * Called in case of errors
     * @param error the error object that has been created during the process
     * @param args optional extra arguments
     */
    void onError(ServiceException error, Object... args);

}
