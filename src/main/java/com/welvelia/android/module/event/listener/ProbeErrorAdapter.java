/*
 * Turns probe events from ProbeEvents into ProbeError values and hands each one to onProbeError
 * with the event's arguments unchanged. Subclasses implement only onProbeError. onEvent is final,
 * so the mapping stays fixed. The start, end and precondition callbacks keep the empty defaults
 * inherited from NoOpModuleEventListener.
 */
package com.welvelia.android.module.event.listener;

import com.welvelia.android.manager.module.init.ProbeEvents;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProbeErrorAdapter extends NoOpModuleEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(ProbeErrorAdapter.class);

    /**
     * Each constant has a ProbeEvents counterpart of the same name that onEvent maps to it; a new
     * constant needs a matching branch in onEvent, or it is never reported.
     */
    public enum ProbeError {
        CHECK_PROBES_KO,
        MOBILE_CHECK_PROBES_KO,
        WIFI_CHECK_PROBES_KO,
        TELEPHONY_NOT_SUPPORTED,
        PLANE_MODE,
        SRR_SIM,
        NOT_SFR_SIM,
        IS_NOT_UNDER_GSM_COVERAGE,
        NEED_TO_SWITCH_TO_3G,
        CAN_T_SWITCH_TO_3G,
        NO_NETWORK_PLANE_MODE,
        NO_NETWORK,
        IS_ON_ROAMING_AND_DATA_DISABLED,
        BAD_APN,
        MOBILE_DATA_KO,
        AGS_FETCH_ERROR,
        ERROR_DISCONNECTING_WIFI,
        SWITCH_ERROR_DISCONNECTING_WIFI,
        INSUFFICIENT_BEARER
    }

    /**
     * Receives args exactly as the module posted them; this class checks neither their number nor
     * their types, so each implementation must know what each error carries.
     */
    public abstract void onProbeError(final ProbeError error, Object... args);

    @Override
    public final void onEvent(final Module source, final EventType eventType, final Object... args) {
        // Each test compares by reference, so only the ProbeEvents instances themselves match; an
        // EventType built elsewhere with the same name falls through. An event with no branch,
        // including any non-probe event, is ignored without notice.
        if (ProbeEvents.CHECK_PROBES_KO == eventType) {
            onProbeError(ProbeError.CHECK_PROBES_KO, args);
        } else if (ProbeEvents.MOBILE_CHECK_PROBES_KO == eventType) {
            onProbeError(ProbeError.MOBILE_CHECK_PROBES_KO, args);
        } else if (ProbeEvents.TELEPHONY_NOT_SUPPORTED == eventType) {
            onProbeError(ProbeError.TELEPHONY_NOT_SUPPORTED, args);
        } else if (ProbeEvents.PLANE_MODE == eventType) {
            onProbeError(ProbeError.PLANE_MODE, args);
        } else if (ProbeEvents.SRR_SIM == eventType) {
            onProbeError(ProbeError.SRR_SIM, args);
        } else if (ProbeEvents.NOT_SFR_SIM == eventType) {
            onProbeError(ProbeError.NOT_SFR_SIM, args);
        } else if (ProbeEvents.IS_NOT_UNDER_GSM_COVERAGE == eventType) {
            onProbeError(ProbeError.IS_NOT_UNDER_GSM_COVERAGE, args);
        } else if (ProbeEvents.NEED_TO_SWITCH_TO_3G == eventType) {
            onProbeError(ProbeError.NEED_TO_SWITCH_TO_3G, args);
        } else if (ProbeEvents.CAN_T_SWITCH_TO_3G == eventType) {
            onProbeError(ProbeError.CAN_T_SWITCH_TO_3G, args);
        } else if (ProbeEvents.NO_NETWORK_PLANE_MODE == eventType) {
            onProbeError(ProbeError.NO_NETWORK_PLANE_MODE, args);
        } else if (ProbeEvents.NO_NETWORK == eventType) {
            onProbeError(ProbeError.NO_NETWORK, args);
        } else if (ProbeEvents.IS_ON_ROAMING_AND_DATA_DISABLED == eventType) {
            onProbeError(ProbeError.IS_ON_ROAMING_AND_DATA_DISABLED, args);
        } else if (ProbeEvents.BAD_APN == eventType) {
            onProbeError(ProbeError.BAD_APN, args);
        } else if (ProbeEvents.MOBILE_DATA_KO == eventType) {
            onProbeError(ProbeError.MOBILE_DATA_KO, args);
        } else if (ProbeEvents.AGS_FETCH_ERROR == eventType) {
            onProbeError(ProbeError.AGS_FETCH_ERROR, args);
        } else if (ProbeEvents.WIFI_CHECK_PROBES_KO == eventType) {
            onProbeError(ProbeError.WIFI_CHECK_PROBES_KO, args);
        } else if (ProbeEvents.ERROR_DISCONNECTING_WIFI == eventType) {
            onProbeError(ProbeError.ERROR_DISCONNECTING_WIFI, args);
        } else if (ProbeEvents.SWITCH_ERROR_DISCONNECTING_WIFI == eventType) {
            onProbeError(ProbeError.SWITCH_ERROR_DISCONNECTING_WIFI, args);
        } else if (ProbeEvents.INSUFFICIENT_BEARER == eventType) {
            onProbeError(ProbeError.INSUFFICIENT_BEARER, args);
        }
    }
}
