package com.welvelia.android.applicationmanager.init;

import android.content.Context;
import android.content.Intent;

import com.welvelia.android.alerting.IpRegistrationStore;
import com.welvelia.android.alerting.intent.AlertIntentFactory;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module with order 1 that starts the alerting service until the IP registration is recorded as
 * sent.
 */
public class AlertingTask extends Module {

    private static final Logger LOG = LoggerFactory.getLogger(AlertingTask.class);

    /**
     * Trivial constructor.
     * @param label
     *            is the label.
     */
    public AlertingTask(final String label) {
        super(ModuleId.APP_MANAGER_ALERT_MODULE, 1, label, null);
    }

    /**
     * check if this module can execute.
     *
     * @return true, if successful
     * @throws ModuleException
     *             the module exception
     */
    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    /**
     * Called upon registration of this provider.
     *
     */
    @Override
    public void init() {
    }

    /**
     * Starts the alerting service when the IP registration has not been sent yet.
     *
     */
    @Override
    public void execute() {
        //Get context
        Context context = super.getManager().getContext();
        //If ip was sent, do nothing.
        if (!IpRegistrationStore.isIpRegSent(context)) {
            // A null intent means there is nothing to start. This task never sets the sent flag
            // itself.
            Intent intent = AlertIntentFactory.getAlertIntent(context);
            if (intent != null) {
                context.startService(intent);
            }
        }
    }

    /**
     * need to be overwritten but nothing to do in this class.
     *
     */
    @Override
    public void complete() {
        // Nothing to be done here
    }


}
