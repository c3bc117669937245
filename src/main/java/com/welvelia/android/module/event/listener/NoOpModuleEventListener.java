/*
 * Gives an empty body for all four ModuleEventListener callbacks, so the adapters in this package
 * extend it and override only the callbacks they need.
 */
package com.welvelia.android.module.event.listener;

import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpModuleEventListener implements ModuleEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(NoOpModuleEventListener.class);

    public NoOpModuleEventListener() {
        super();
    }

    @Override
    public void onModuleStart(final Module source) {
        // Default implementation does nothing
    }

    @Override
    public void onEvent(final Module source, final EventType eventType, final Object... args) {
        // Default implementation does nothing
    }

    @Override
    public void onPreconditionFailed(final Module source) {
        // Default implementation does nothing
    }

    /**
     * Module.run calls onModuleEnd at the end of every run, including failed preconditions and
     * caught exceptions, so subclasses overriding it see each outcome.
     */
    @Override
    public void onModuleEnd(final Module source) {
        // Default implementation does nothing
    }
}
