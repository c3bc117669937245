package com.welvelia.android.alerting;

import android.os.Bundle;

import com.welvelia.android.alerting.ip.AlertPayload;
import com.welvelia.android.alerting.push.AlertService;

public abstract class IpAlertLoader extends AlertService<AlertPayload> {

    public IpAlertLoader(int iconResource) {
        super(iconResource);
    }

    /**
     * Each alert's extras bundle is wrapped in an AlertPayload. The icon resource is passed to
     * AlertService at construction.
     */
    @Override
    protected AlertPayload parseAlert(Bundle extra) {
        return new AlertPayload(extra);
    }

}
