/*
 * Checked exception, with an optional message, for a failing device identifier.
 */
package com.welvelia.android.device;

public class DeviceIdException extends Exception {
    public DeviceIdException() {
        super();
    }

    public DeviceIdException(String message) {
        super(message);
    }
}
