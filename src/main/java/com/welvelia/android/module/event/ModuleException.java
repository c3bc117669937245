/*
 * Module failure with the fixed code -200; Module.run catches it, logs it and enters the error
 * state.
 */
package com.welvelia.android.module.event;

import com.welvelia.android.manager.errors.ManagerException;

public class ModuleException extends ManagerException {

    /**
     * @param errorMessage error message
     */
    public ModuleException(final String errorMessage) {
        super(-200, errorMessage);
    }
}
