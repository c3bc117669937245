// Stand-in for Firebase Cloud Messaging's service base: the host (a test or the runner) delivers a pushed message
// by calling onMessageReceived on the service, as the push client would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
