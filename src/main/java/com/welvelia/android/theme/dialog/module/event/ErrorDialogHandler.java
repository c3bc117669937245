/*
 * Maps each probe error to either a dialog or a DeviceStatus event posted to the session. Most
 * errors show a dialog with only a quit label, no listener and cancelable set. A few attach an
 * EmptyDialogListener whose overridden callbacks post the event that resumes the flow. Several
 * cases branch on the background-mode flag captured in onModuleStart, so the outcome depends on
 * the last module started. Errors without a case post CONTINUE.
 */
package com.welvelia.android.theme.dialog.module.event;

import pt.meo.android.smarthome.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.manager.module.init.DeviceStatus;
import com.welvelia.android.module.event.listener.ProbeErrorAdapter;
import com.welvelia.android.theme.common.view.callback.EmptyDialogListener;
import com.welvelia.android.theme.dialog.ThemeDialog;

public class ErrorDialogHandler extends ProbeErrorAdapter {
    
    private static final Logger log = LoggerFactory.getLogger(ErrorDialogHandler.class);
    
    protected final ThemeDialog dialog;
    
    protected final ApplicationManager session;
    
    /**
     * Holds the manager's background-mode flag from the last onModuleStart; it is false until a
     * module has started.
     */
    private boolean sessionReady;
    
    public ErrorDialogHandler(ThemeDialog dialog, ApplicationManager session) {
        this.dialog = dialog;
        this.session = session;
    }
    
    /** {@inheritDoc} */
    @Override
    public void onProbeError(ProbeError probeError, Object... args) {
        switch (probeError) {
            // In background mode the user sees a quit dialog; otherwise the flow simply continues.
            case INSUFFICIENT_BEARER:
                if (sessionReady) {
                    dialog.showDialog(R.string.application_manager_event_beared, 0,
                            R.string.application_manager_btn_quit, null, true);
                }
                else {
                    session.postModuleEvent(DeviceStatus.CONTINUE);
                }
                break;
            // This error shows the generic probe-failure quit dialog whatever the mode.
            case CHECK_PROBES_KO:
                dialog.showDialog(R.string.application_manager_event_checkprobes_other, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            case WIFI_CHECK_PROBES_KO:
                // Both buttons post a DeviceStatus event, one to stay on Wi-Fi and one to switch
                // to 3G, so either choice resumes the flow.
                EmptyDialogListener wifi = new EmptyDialogListener() {
                    
                    @Override
                    public void onDialogPositive() {
                        session.postModuleEvent(DeviceStatus.CONTINUE_ON_WIFI);
                    }
                    
                    @Override
                    public void onDialogNegative() {
                        session.postModuleEvent(DeviceStatus.SWITCH_TO_3G);
                    }
                };
                dialog.showDialog(R.string.application_manager_event_checkprobes_wifi,
                        R.string.application_manager_event_checkprobes_btn_3g,
                        R.string.application_manager_btn_continue, wifi, true);
                break;
            case MOBILE_CHECK_PROBES_KO:
                // Only the negative callback is overridden, and it posts CONTINUE; the positive
                // button keeps EmptyDialogListener's behaviour.
                EmptyDialogListener mobile = new EmptyDialogListener() {
                    
                    @Override
                    public void onDialogNegative() {
                        session.postModuleEvent(DeviceStatus.CONTINUE);
                    }
                };
                dialog.showDialog(R.string.application_manager_event_checkprobes_mobile,
                        R.string.application_manager_btn_continue,
                        R.string.application_manager_btn_quit, mobile, true);
                break;
            case TELEPHONY_NOT_SUPPORTED:
                dialog.showDialog(R.string.application_manager_event_no_telephony, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            case PLANE_MODE:
                dialog.showDialog(R.string.application_manager_event_plane_mode, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            case SRR_SIM:
                dialog
                        .showDialog(R.string.application_manager_event_srr_network, 0,
                                R.string.application_manager_btn_quit, null, true);
                
                break;
            case NOT_SFR_SIM:
                dialog
                        .showDialog(R.string.application_manager_event_no_sfr_network, 0,
                                R.string.application_manager_btn_quit, null, true);
                
                break;
            case IS_NOT_UNDER_GSM_COVERAGE:
                dialog.showDialog(R.string.application_manager_event_no_gsm_coverage, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            case NEED_TO_SWITCH_TO_3G:
                // Only the negative callback is overridden, and it posts SWITCH_TO_3G.
                EmptyDialogListener switch3g = new EmptyDialogListener() {
                    @Override
                    public void onDialogNegative() {
                        session.postModuleEvent(DeviceStatus.SWITCH_TO_3G);
                    }
                };
                // This is the only dialog in this handler passed with cancelable false; the accept
                // label takes the positive slot and the negative label id is 0.
                dialog.showDialog(R.string.application_manager_event_wifi_conn_activate,
                        R.string.application_manager_btn_accept, 0, switch3g, false);
                break;
            case CAN_T_SWITCH_TO_3G:
                dialog.showDialog(R.string.application_manager_event_cannot_switch, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            case NO_NETWORK_PLANE_MODE:
                dialog.showDialog(R.string.application_manager_event_no_net_plane_mode, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            case NO_NETWORK:
                dialog.showDialog(R.string.application_manager_event_no_network, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            // Same split as INSUFFICIENT_BEARER: a quit dialog in background mode, continue
            // otherwise.
            case IS_ON_ROAMING_AND_DATA_DISABLED:
                if (sessionReady) {
                    dialog.showDialog(R.string.application_manager_event_roaming, 0,
                            R.string.application_manager_btn_quit, null, true);
                }
                else {
                    session.postModuleEvent(DeviceStatus.CONTINUE);
                }
                break;
            // The reverse split: background mode continues silently, otherwise the bad APN quit
            // dialog is shown.
            case BAD_APN:
                if (sessionReady) {
                    session.postModuleEvent(DeviceStatus.CONTINUE);
                }
                else {
                    dialog.showDialog(R.string.application_manager_event_bad_apn, 0,
                            R.string.application_manager_btn_quit, null, true);
                }
                break;
            case MOBILE_DATA_KO:
                // Posts RECHARGE and then closes the dialog itself.
                EmptyDialogListener mobileData = new EmptyDialogListener() {
                    @Override
                    public void onDialogNegative() {
                        session.postModuleEvent(DeviceStatus.RECHARGE);
                        dialog.close();
                    }
                    
                };
                
                // Uses showTextDialog because the title and message are resolved to strings from
                // the session context here, while the button labels stay resource ids.
                dialog.showTextDialog(session.getContext().getString(
                        R.string.application_manager_no_network_title), session.getContext()
                        .getString(R.string.application_manager_mobile_data_blocked),
                        R.string.application_manager_btn_recharge,
                        R.string.application_manager_btn_quit, mobileData, true);
                break;
            case AGS_FETCH_ERROR:
                // Outside background mode, AGS errors never show a dialog; the else branch posts
                // CONTINUE.
                if (sessionReady) {
                    // The value -1 marks a missing or unparseable code. It stays when args is null
                    // or empty, or when args[0] is not numeric, since NumberFormatException is
                    // swallowed.
                    int code = -1;
                    if (args != null && args.length > 0) {
                        try {
                            // args[0] is expected to be a String holding the error code.
                            code = Integer.parseInt((String) args[0]);
                        }
                        catch (NumberFormatException e) {
                            // Nothing
                        }
                    }
                    // Example: args {"102"} gives 102 and the continue dialog; {"abc"} leaves -1
                    // and also gives the continue dialog; {"500"} falls to default and the generic
                    // quit dialog.
                    switch (code) {
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 100:
                        case -1:
                            // The negative callback posts CONTINUE.
                            EmptyDialogListener agsFetch = new EmptyDialogListener() {
                                @Override
                                public void onDialogNegative() {
                                    session.postModuleEvent(DeviceStatus.CONTINUE);
                                }
                            };
                            dialog.showDialog(
                                    R.string.application_manager_event_ags_token_get_error_100,
                                    R.string.application_manager_btn_continue,
                                    R.string.application_manager_btn_quit, agsFetch, true);
                            break;
                        default:
                            dialog.showDialog(
                                    R.string.application_manager_event_ags_token_get_error,
                                    0, R.string.application_manager_btn_quit, null, true);
                    }
                }
                else {
                    session.postModuleEvent(DeviceStatus.CONTINUE);
                }
                break;
            // Both Wi-Fi disconnect errors show quit dialogs that differ only in their message.
            case ERROR_DISCONNECTING_WIFI:
                dialog.showDialog(R.string.application_manager_event_cannot_disconnect, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            case SWITCH_ERROR_DISCONNECTING_WIFI:
                dialog.showDialog(
                        R.string.application_manager_event_switch_cannot_disconnect, 0,
                        R.string.application_manager_btn_quit, null, true);
                break;
            // Any error without its own case posts CONTINUE without a dialog.
            default:
                session.postModuleEvent(DeviceStatus.CONTINUE);
        }
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onModuleStart(Module module) {
        // Super runs first; the flag is then read from the module's manager and applies to every
        // later error until the next module starts.
        super.onModuleStart(module);
        sessionReady = module.getManager().isBackgroundMode();
    }
    
}
