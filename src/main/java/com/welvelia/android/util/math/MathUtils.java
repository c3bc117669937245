package com.welvelia.android.util.math;

public class MathUtils {

    /**
     * Clamp a preference in [min, max]
     * @param preference preference to be clamped
     * @param min lower bound
     * @param max higher bound
     * @return clamped value
     */
    public static int clamp(int preference, int min, int max) {
        // max is tested before min, so a preference above max always returns max even when min is
        // larger than max.
        int result = preference;
        if (preference > max) {
            result = max;
        } else if (preference < min) {
            result = min;
        }
        return result;
    }

    /**
     * Divide
     * @param dividend The dividend.
     * @param divider The divider.
     * @return the closest integer value which is not greater than the division value
     */
    public static int floorDiv(int dividend, int divider) {
        // Java integer division truncates toward zero, so -7 / 2 gives -3; the step below lowers
        // it to -4.
        int result = dividend / divider;
        // if the dividend is negative and modulo not zero, round down
        if (dividend < 0 && dividend % divider != 0) {
            result --;
        }
        return result;
    }

    public static int floorMod(int dividend, int divider) {
        // Java % takes the dividend's sign: -7 % 3 is -1, which is shifted here to 2.
        int result = dividend % divider;
        // if the modulo is negative and the divider positive, add divider
        if (result < 0 && divider > 0) {
            result += divider;
        }
        return result;
    }
}
