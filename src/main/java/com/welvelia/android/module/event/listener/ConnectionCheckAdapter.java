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
     * @param previousVersion : version used before the change
     * @param currentVersion  : current version
     * @return true if the version is valid
     */
    public abstract boolean isValid(final String previousVersion, final String currentVersion);

    @Override
    public final void onModuleEnd(Module source) {
        // Works only with an InitialCheckModule source; any other module makes the cast throw.
        final InitialCheckModule checkModule = (InitialCheckModule) source;
        // isValid is asked only when a version check is required. A valid version activates the
        // module, disables the preference and saves the current version as the last used version.
        if ((true == checkModule.isVersionChanged()) && isValid(checkModule.getPreviousVersion(), checkModule.getCurrentVersion())) {
            checkModule.setActive(true);
            ManagerPreferences.setEnabled(source.getManager().getContext(), false);
            // Save last used version
            ManagerPreferences.saveLastUsedVersion(source.getManager().getContext(), checkModule.getCurrentVersion());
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
