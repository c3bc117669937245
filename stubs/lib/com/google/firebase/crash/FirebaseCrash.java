// Stand-in for Firebase crash reporting: a report goes to the log instead of the crash service.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private FirebaseCrash() {
    }

    public static void report(Throwable t) {
        Log.e("FirebaseCrash", "reported", t);
    }
}
