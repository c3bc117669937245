/*
 * Runs CryptoUtil.decryptString on hex input under a fixed key string. Null input returns null,
 * empty input returns "", and decryption errors reach the caller.
 */
package com.welvelia.android.device;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityHasher {
    private static final Logger log = LoggerFactory.getLogger(SecurityHasher.class);

    private final Context context = null;

    protected static String hash(String cryptKey) throws Exception {
        if (cryptKey == null)
            return null;
        if (cryptKey.length() <= 0)
            return "";

        return CryptoUtil.decryptString("SecurityManager", cryptKey);
    }

}
