/*
 * Runs as the last step of the module chain and, in check-only mode, tests whether Wi-Fi is
 * connected and asks for a reconnect when it is not. init decides from the CheckMode and any
 * stored credentials whether to check, and execute acts on that decision, so init must run first.
 */
package com.welvelia.android.applicationmanager.init;

import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleEventListener;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinalCheckModule extends Module {

    private static final Logger logger = LoggerFactory.getLogger(FinalCheckModule.class);

    private boolean shouldCheck;

    private boolean agsOk;

    private FinalCheckModule.CheckMode mode;

    public FinalCheckModule(String name, FinalCheckModule.CheckMode mode, ModuleEventListener listener) {
        super(Module.ModuleId.APP_MANAGER_FINAL_CHECK_MODULE, 1, name, listener);
        this.agsOk = false;
        this.mode = CheckMode.NEVER;
        this.mode = mode;
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    @Override
    public void init() {
        if (getManager().isCheckOnly()) {
            switch (mode) {
                // The default case shares the ALWAYS branch, so an unlisted mode still checks.
                default:
                case ALWAYS:
                    shouldCheck = true;
                    break;
                case NEVER:
                    shouldCheck = false;
                    break;
                case ONLY_IF_AGS_OK:
                    // Checks only when credentials are stored, that is, when loadCredentials
                    // returns non-null.
                    final String[] sap = ManagerPreferences.loadCredentials(getManager().getContext());
                    shouldCheck = sap != null;
                    break;
            }
        } else {
            // Outside check-only mode the step never checks, whatever the mode.
            shouldCheck = false;
        }
    }

    @Override
    public void execute() {
        if (shouldCheck) {
            // agsOk records whether Wi-Fi was connected at check time.
            agsOk = NetworkUtils.isWifiConnected(getManager().getContext());

            if (agsOk == false) {
                NetworkUtils.reconnectWifi(getManager().getContext());
            }
        }
    }

    @Override
    public void complete() {
        // Do nothing here
    }

    public enum CheckMode {

        ALWAYS,

        ONLY_IF_AGS_OK,

        NEVER;

    }
}
