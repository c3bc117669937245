/*
 * Variant of ErrorDialogHandler that lets the startup flow continue without a dialog for bearer,
 * telephony, SIM, coverage, 3G, APN and AGS fetch errors. Every other error goes to the base
 * class.
 */
package com.welvelia.android.theme.dialog.module.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.manager.module.init.DeviceStatus;
import com.welvelia.android.theme.dialog.ThemeDialog;

public class ConnectionErrorHandler extends ErrorDialogHandler {
    
    private static final Logger log = LoggerFactory.getLogger(ConnectionErrorHandler.class);
    
    public ConnectionErrorHandler(ThemeDialog dialog, ApplicationManager session) {
        super(dialog, session);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onProbeError(ProbeError probeError, Object... args) {
        switch (probeError) {
            case INSUFFICIENT_BEARER:
            case TELEPHONY_NOT_SUPPORTED:
            case PLANE_MODE:
            case SRR_SIM:
            case NOT_SFR_SIM:
            case IS_NOT_UNDER_GSM_COVERAGE:
            case NEED_TO_SWITCH_TO_3G:
            case CAN_T_SWITCH_TO_3G:
            case BAD_APN:
            case AGS_FETCH_ERROR:
                // Posted even for errors that the base class would answer with a quit dialog,
                // whatever the background mode.
                session.postModuleEvent(DeviceStatus.CONTINUE);
                break;
            default:
                // Remaining errors, such as probe checks, no network or blocked mobile data, get
                // the base class dialogs.
                super.onProbeError(probeError, args);
        }
    }
    
}
