/*
 * Forwards each incoming Firebase message to the app's alert service. The message is wrapped in an
 * AlertPayload, its bundle (which carries the parcelled message) is attached as the alert data
 * extra under the ALERT action, and the service is started. Messages are dropped when no labelled
 * service is declared.
 */
package com.welvelia.android.alerting.ip;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvelia.android.alerting.intent.AlertIntentFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IpListenerService extends FirebaseMessagingService {


    private static final Logger log = LoggerFactory.getLogger(IpListenerService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        AlertPayload alert = new AlertPayload(remoteMessage);
        Intent intent = AlertIntentFactory.getAlertIntent(this);
        if (intent != null) {
            intent.setAction("com.welvelia.android.alerting.ALERT");
            intent.putExtra("com.welvelia.android.applicationmanager.alert.data", alert.copyDataInto(null));
            startService(intent);
        }

    }

}
