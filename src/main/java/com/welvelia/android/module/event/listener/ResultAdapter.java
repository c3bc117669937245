/*
 * Reports alert channel registration failures: only
 * AlertModule.CHANNELS_REGISTRATION_FAILED_ERROR, matched by reference, reaches onResult, and
 * every other event is ignored.
 */
package com.welvelia.android.module.event.listener;

import com.welvelia.android.applicationmanager.init.AlertModule;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResultAdapter extends NoOpModuleEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(ResultAdapter.class);

    /**
     * Method to implement : report alert channel registration result
     *
     * @param errorCode {AlertError}
     */
    public abstract void onResult(final AlertModule.AlertError errorCode);

    @Override
    public final void onEvent(final Module source, final EventType eventType, final Object... args) {
        if (eventType == AlertModule.CHANNELS_REGISTRATION_FAILED_ERROR) {
            // args must hold an AlertError at index 0; an empty array throws
            // ArrayIndexOutOfBoundsException and any other type throws ClassCastException.
            onResult((AlertModule.AlertError) args[0]);
        }
    }
}
