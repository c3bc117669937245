/*
 * Callback for switch state changes, with an enum that turns free-form state strings into a fixed
 * set of values.
 */
package com.welvelia.android.homescope.listeners;

import java.util.Locale;

public interface SwitchStateListener {

    enum SwitchState {
        TURN_ON,
        TURN_OFF,
        UNKNOWN;

        /**
         * Matches without regard to case by upper-casing with Locale.US, so "turn_on" gives
         * TURN_ON; null or unmatched text such as "on" gives UNKNOWN instead of throwing.
         */
        public static SwitchState parse(final String stateString) {
            SwitchState result;

            if (stateString != null) {
                try {
                    result = Enum.valueOf(SwitchState.class, stateString.toUpperCase(Locale.US));
                } catch (final Exception ex) {
                    result = UNKNOWN;
                }
            } else {
                result = UNKNOWN;
            }
            return result;
        }
    }

    void onSwitchState(final SwitchState state);
}
