package com.welvelia.android.alerting;

import android.os.Bundle;

import com.welvelia.android.alerting.ip.AlertPayload;
import com.welvelia.android.alerting.push.AlertService;

public abstract class IpAlertLoader extends AlertService<AlertPayload> {

    public IpAlertLoader(int alertType) {
        super(alertType);
    }

    /**
     * Each alert's extras bundle is wrapped in an AlertPayload. The alert type is passed to
     * AlertService at construction.
     */
    @Override
    protected AlertPayload parseAlert(Bundle extra) {
        return new AlertPayload(extra);
    }

}
