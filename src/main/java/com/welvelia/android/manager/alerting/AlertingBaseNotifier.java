/*
 * Abstract base for alerting notifiers; its only constructor passes zero to the IpAlertLoader
 * constructor.
 */
package com.welvelia.android.manager.alerting;

import com.welvelia.android.alerting.IpAlertLoader;

/**
 * Base class for alerting notifiers.
 */
public abstract class AlertingBaseNotifier extends IpAlertLoader {

    protected AlertingBaseNotifier() {
        super(0);
    }

}
