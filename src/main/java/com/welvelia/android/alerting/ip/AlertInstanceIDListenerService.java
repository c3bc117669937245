/*
 * Reacts to a Firebase instance ID token refresh by starting the service that AlertIntentFactory
 * resolves by label, using a plain intent with no action or extras, and does nothing when no such
 * service is declared.
 */
package com.welvelia.android.alerting.ip;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welvelia.android.alerting.intent.AlertIntentFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AlertInstanceIDListenerService extends FirebaseInstanceIdService {


    private static final Logger log = LoggerFactory.getLogger(AlertInstanceIDListenerService.class);

    @Override
    public void onTokenRefresh() {
        Intent intent = AlertIntentFactory.getAlertIntent(this);
        if (intent != null) {
            startService(intent);
        }
    }

}
