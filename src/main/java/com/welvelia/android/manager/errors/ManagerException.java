/*
 * Checked exception that pairs its message with an integer error code readable by subclasses.
 */
package com.welvelia.android.manager.errors;

@SuppressWarnings("serial")
public class ManagerException extends Exception {

    protected int errorCode = -1;

    public ManagerException(int errorId, String message) {
        super(message);
        this.errorCode = errorId;
    }

}
