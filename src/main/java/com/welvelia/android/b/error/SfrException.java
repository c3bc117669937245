package com.welvelia.android.b.error;

/**
 * Exception carrying an error code
 */
public class SfrException extends Exception {

    /**
     * Simple constructor
     * 
     * @param cause
     *            The origin cause of this exception
     */
    public SfrException(final Exception cause) {
        super(cause);
        // Without an explicit code, getCode() reports NO_ERROR_CODE (-3), which callers can test
        // to tell a coded error from an uncoded one.
        code = NO_ERROR_CODE;
    }

    /**
     * Simple constructor with an error code
     * 
     * @param theCode
     *            The error code
     */
    public SfrException(final int theCode) {
        this(theCode, null);
    }

    /**
     * Detailed constructor with a cause and an error code
     * 
     * @param theCode
     *            The error code
     * @param cause
     *            The origin cause of this exception
     */
    public SfrException(final int theCode, final Exception cause) {
        // A code with no message gets this fixed placeholder as its message; the cause's own text
        // is not used as the message.
        this(theCode, cause, "Encounter anonymous message");
    }

    /**
     * Detailed constructor with an error code, cause and custom message
     * 
     * @param theCode
     *            The error code
     * @param cause
     *            The origin cause of this exception
     * @param message
     *            The local message
     */
    public SfrException(final int theCode, final Exception cause, final String message) {
        super(message, cause);
        // Every constructor sets code exactly once. It is public and final, so the field and
        // getCode() always agree.
        code = theCode;
    }

    /**
     * Simple constructor with local message
     * 
     * @param message
     *            The local message
     */
    public SfrException(final String message) {
        super(message);
        code = NO_ERROR_CODE;
    }

    /**
     * Getter for the error code
     * 
     * @return The error code
     */
    public int getCode() {
        return code;
    }

    /**
     * Code used when no explicit error code is provided
     */
    public static final int NO_ERROR_CODE = -3;

    /**
     * The error code identifying the error
     */
    public final int code;

    @Override
    public String toString() {
        return "";
    }
}
