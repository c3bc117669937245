package com.welvelia.android.module.event.listener;

import com.welvelia.android.applicationmanager.init.InitialCheckModule;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.manager.storage.ManagerPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectionCheckAdapter extends NoOpModuleEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionCheckAdapter.class);

    public abstract void onSuccess();

    /**
     * Method to implement : check if version is valid
     *
     * @param url      : previous url
     * @param response : url response
     * @return true if the version is valid
     */
    public abstract boolean isValid(final String url, final String response);

    @Override
    public final void onModuleEnd(Module source) {
        // Works only with an InitialCheckModule source; any other module makes the cast throw.
        final InitialCheckModule checkModule = (InitialCheckModule) source;
        // isValid is asked only when a version check is required. A valid response activates the
        // module, disables the preference and saves that response as the last used version.
        if ((true == checkModule.notifyStart()) && isValid(checkModule.notifyEnd(), checkModule.notifyPreconditionFailed())) {
            checkModule.setActive(true);
            ManagerPreferences.setEnabled(source.getManager().getContext(), false);
            // Save last used version
            ManagerPreferences.saveLastUsedVersion(source.getManager().getContext(), checkModule.notifyPreconditionFailed());
        }

        // Set background mode if the module is active
        if (true == checkModule.isActive()) {
            // onSuccess is called only after background mode is switched on.
            source.getManager().setBackgroundMode(true);
            onSuccess();
        } else {
            source.getManager().setBackgroundMode(false);
        }
    }
}
