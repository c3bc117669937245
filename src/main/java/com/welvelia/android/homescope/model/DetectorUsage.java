/*
 * Maps integer detector usage codes, received as strings, onto enum values, with UNKNOWN for
 * anything that does not parse or match.
 */
package com.welvelia.android.homescope.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DetectorUsage {

    USED(1),
    NOT_USED(0),
    ALWAYS_ACTIVE(-1),
    NOT_A_DETECTOR(-2),
    /**
     * Code 2 is not tested in fromCode; "2" still reaches UNKNOWN through the final fallback.
     */
    UNKNOWN(2);

    private static final Logger LOG = LoggerFactory.getLogger(DetectorUsage.class);

    private final int code;

    DetectorUsage(final int code) {
        this.code = code;
    }

    /**
     * Integer.parseInt rejects surrounding spaces, so " 1" gives UNKNOWN; "-1" gives
     * ALWAYS_ACTIVE, "5" gives UNKNOWN, and null gives UNKNOWN.
     */
    public static DetectorUsage fromCode(final String codeString) {
        DetectorUsage result;

        if (codeString != null) {
            try {
                final int code = Integer.parseInt(codeString);

                result = code == USED.code ? USED
                        : code == NOT_USED.code ? NOT_USED
                          : code == ALWAYS_ACTIVE.code ? ALWAYS_ACTIVE
                            : code == NOT_A_DETECTOR.code ? NOT_A_DETECTOR
                              : UNKNOWN;
            } catch (final NumberFormatException ex) {
                result = UNKNOWN;
            }
        } else {
            result = UNKNOWN;
        }
        return result;
    }

    public int getCode() {
        return code;
    }
}
