/*
 * Offers an initialize entry point that takes a Context and does nothing with it.
 */
package com.welvelia.android.homescope.util;

import android.content.Context;

public class NoOpInitializer {

    public static void initialize(final Context context) {
    }

}
