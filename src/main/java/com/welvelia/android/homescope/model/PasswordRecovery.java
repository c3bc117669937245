/*
 * Holds the chosen password recovery channel and the address to reach it. setChannel turns a
 * server string into a RecoveryChannel, which carries a string resource for its label. Both fields
 * stay null until their setters run.
 */
package com.welvelia.android.homescope.model;

import pt.meo.android.smarthome.R;

/**
 * Password recovery channel
 *
 */
public class PasswordRecovery {

    private RecoveryChannel channel;
    private String address;

    public RecoveryChannel getChannel() {
        return channel;
    }

    public void setChannel(String pChannel) {
        channel = RecoveryChannel.fromValue(pChannel);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String pAddress) {
        address = pAddress;
    }

    public enum  RecoveryChannel {
        EMAIL("EMAIL", R.string.forgot_password_choice_email),
        SMS("SMS", R.string.forgot_password_choice_sms),
        UNKNOWN("", 0);
        private final String value;
        private final int labelRes;

        private RecoveryChannel(String pValue, int pRes) {
            value = pValue;
            labelRes = pRes;
        }

        public static RecoveryChannel fromValue(String pValue) {
            for (RecoveryChannel c : values()) {
                // The match is exact and case-sensitive: "email" and null give UNKNOWN, and so
                // does the empty string, which is UNKNOWN's own value.
                if (c.value.equals(pValue)) {
                    return c;
                }
            }
            return UNKNOWN;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }
}
