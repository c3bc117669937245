// Stand-in for Firebase's instance id: hands out one random push token per process, as the registration
// service would for this install.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Firebase keeps tokens across restarts; this one does not.
     */
    public String getToken() {
        return token;
    }
}
