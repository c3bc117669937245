/*
 * Turns a failed answer's status or description into a HomeCommandException by looking the text up
 * in two parallel tables, falling back to a generic code.
 */
package com.welvelia.android.homescope.network;

import android.text.TextUtils;


/**
 * Maps the status and error description of a web-service answer to the error it stands for.
 * The codes are those the error dialogs know (ErrorDialogPresenter.showServiceError).
 */
public final class TagErrors {

    /**
     * NAMES and CODES must keep the same length and order: the name at index i maps to the code at
     * index i, and two names may share one code.
     */
    private static final String[] NAMES = {
            "NOT_LOGGED", "SESSION_EXPIRED", "AUTHENTICATION_FAILED", "NO_SENSOR",
            "NO_CUSTOM_MODE_SENSOR", "CENTRAL_UNREACHABLE", "NO_ALARM_SYSTEM",
            "CANNOT_DELETE_TODAY_24", "ALERT_READ_ALREADY_SET", "SCENARIO_PLAYING",
            "SCENARIO_INACTIVE", "CAMERA_UNREACHABLE", "HUE_UNREACHABLE"
    };

    private static final int[] CODES = {
            -104, -104, -103, -112,
            -113, -114, -115,
            -117, -118, -128,
            -129, -137, -139
    };

    private TagErrors() {
    }

    /**
     * The error to throw for an answer whose status is not OK: a known description gives its code,
     * any other keeps the description (or the status) as the message under -101.
     */
    public static HomeCommandException checkError(String status, String description) {
        // An empty or null description falls back to the status, which then becomes both the text
        // matched and the message kept.
        final String text = TextUtils.isEmpty(description) ? status : description;
        if (text != null) {
            for (int i = 0; i < NAMES.length; i++) {
                // The match ignores case and surrounding spaces, so " session_expired " gives
                // -104, though the message keeps the untrimmed text.
                if (NAMES[i].equalsIgnoreCase(text.trim())) {
                    return new HomeCommandException(CODES[i], text);
                }
            }
        }
        // Reached for unknown text and when both status and description are null, which yields
        // -101 with a null message.
        return new HomeCommandException(-101, text);
    }

    /**
     * Same mapping, for the callers that hand the error on instead of throwing it.
     */
    public static HomeCommandException createException(String status, String description) {
        return checkError(status, description);
    }
}
