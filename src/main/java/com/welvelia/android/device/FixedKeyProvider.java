/*
 * Builds two fixed key strings from character arithmetic and caches each in its own static field
 * once built. getKey and getAltKey both go through buildKey, whose flag picks which of the two is
 * built.
 */
package com.welvelia.android.device;

public class FixedKeyProvider {
    private static String key = null;
    private static String altKey = null;

    public static String getKey() {
        return buildKey(true);
    }

    private static String buildKey(boolean usePrimary) {
        if (usePrimary && key != null)
            return key;
        if (!usePrimary && altKey != null)
            return altKey;

        // The seventeenth slot is never written and stays '\0', and trim() drops it together with
        // any trailing characters at or below a space.
        final char[] givenKey = new char[17/*16 + '\0'*/];
        for (int i = 0; i < 16; i++) {
            if (usePrimary) {
                if (i <= 9) {
                    givenKey[i] = (char) (57 - i);
                } else {
                    givenKey[i] = (char) 32;
                }
            } else {
                if (i <= 5) {
                    givenKey[i] = (char) (102 - i);
                } else {
                    givenKey[i] = (char) (57 - i + 6);
                }
            }
        }

        if (usePrimary) {
            key = new String(givenKey).trim();
            return key;
        } else {
            altKey = new String(givenKey).trim();
            return altKey;
        }

    }

    public static String getAltKey() {
        return buildKey(false);
    }
}
