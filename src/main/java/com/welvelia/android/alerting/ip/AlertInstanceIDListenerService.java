package com.welvelia.android.alerting.ip;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welvelia.android.alerting.intent.AlertIntentFactory;

import org.a.b_2;
import org.a.c_2;

public final class AlertInstanceIDListenerService extends FirebaseInstanceIdService {


    private static final b_2 log = c_2.a(AlertInstanceIDListenerService.class);

    @Override
    public void onTokenRefresh() {
        // Starts the alert service with no action or extras. Nothing happens when no such service
        // is declared.
        Intent intent = AlertIntentFactory.getAlertIntent(this);
        if (intent != null) {
            startService(intent);
        }
    }

}
