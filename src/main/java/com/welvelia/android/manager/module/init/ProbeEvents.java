/*
 * Declares one EventType instance for each failure the network check can report, as static
 * constants built once when the class loads. Because matching is by identity, a receiver
 * recognizes an event only when the poster used these very fields. A new EventType made with the
 * same name would not match.
 */
package com.welvelia.android.manager.module.init;

import com.welvelia.android.module.event.EventType;

/**
 * Events the network check posts when the device cannot reach the service; ProbeErrorAdapter
 * matches them by identity.
 */
public final class ProbeEvents {

    /**
     * Each constant's name string repeats its field name, so no two constants share a name.
     */
    public static final EventType CHECK_PROBES_KO = new EventType("CHECK_PROBES_KO");
    public static final EventType MOBILE_CHECK_PROBES_KO = new EventType("MOBILE_CHECK_PROBES_KO");
    public static final EventType WIFI_CHECK_PROBES_KO = new EventType("WIFI_CHECK_PROBES_KO");
    public static final EventType TELEPHONY_NOT_SUPPORTED = new EventType("TELEPHONY_NOT_SUPPORTED");
    public static final EventType PLANE_MODE = new EventType("PLANE_MODE");
    public static final EventType SRR_SIM = new EventType("SRR_SIM");
    public static final EventType NOT_SFR_SIM = new EventType("NOT_SFR_SIM");
    public static final EventType IS_NOT_UNDER_GSM_COVERAGE = new EventType("IS_NOT_UNDER_GSM_COVERAGE");
    public static final EventType NEED_TO_SWITCH_TO_3G = new EventType("NEED_TO_SWITCH_TO_3G");
    public static final EventType CAN_T_SWITCH_TO_3G = new EventType("CAN_T_SWITCH_TO_3G");
    public static final EventType NO_NETWORK_PLANE_MODE = new EventType("NO_NETWORK_PLANE_MODE");
    public static final EventType NO_NETWORK = new EventType("NO_NETWORK");
    public static final EventType IS_ON_ROAMING_AND_DATA_DISABLED = new EventType("IS_ON_ROAMING_AND_DATA_DISABLED");
    public static final EventType BAD_APN = new EventType("BAD_APN");
    public static final EventType MOBILE_DATA_KO = new EventType("MOBILE_DATA_KO");
    public static final EventType AGS_FETCH_ERROR = new EventType("AGS_FETCH_ERROR");
    public static final EventType ERROR_DISCONNECTING_WIFI = new EventType("ERROR_DISCONNECTING_WIFI");
    public static final EventType SWITCH_ERROR_DISCONNECTING_WIFI = new EventType("SWITCH_ERROR_DISCONNECTING_WIFI");
    public static final EventType INSUFFICIENT_BEARER = new EventType("INSUFFICIENT_BEARER");

    /**
     * Private constructor, because the class only serves as a holder of constants.
     */
    private ProbeEvents() {
    }
}
