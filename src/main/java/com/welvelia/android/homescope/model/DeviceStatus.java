/*
 * Lists device health states and parses their names from strings, falling back to UNKNOWN.
 */
package com.welvelia.android.homescope.model;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DeviceStatus {

    OK,
    LOW_BAT,
    LOW_SIGNAL,
    LOW_BAT_SIGNAL,
    UNREACHABLE,
    NEVER_CONNECTED,
    UNKNOWN;

    private static final Logger LOG = LoggerFactory.getLogger(DeviceStatus.class);

    public static DeviceStatus parse(final String strValue) {
        DeviceStatus result;

        if (strValue != null) {
            try {
                // Upper-casing with Locale.US makes the match ignore case whatever the device
                // language, e.g. "low_bat" gives LOW_BAT; unmatched text throws and becomes
                // UNKNOWN.
                result = Enum.valueOf(DeviceStatus.class, strValue.toUpperCase(Locale.US));
            } catch (final Exception ex) {
                result = UNKNOWN;
            }
        } else {
            result = UNKNOWN;
        }

        return result;
    }
}
