/*
 * Holds the fixed set of CheckEvent answers as shared constants, each created once when the class
 * loads.
 */
package com.welvelia.android.manager.module.init;

import com.welvelia.android.module.event.CheckEvent;

/**
 * Answers the user gives to the network check dialogs, posted back through
 * ApplicationManager.postModuleEvent.
 */
public final class DeviceStatus {

    /** Go on with the current network. */
    public static final CheckEvent CONTINUE = new CheckEvent("CONTINUE");
    /** Go on over wifi although the checks over wifi failed. */
    public static final CheckEvent CONTINUE_ON_WIFI = new CheckEvent("CONTINUE_ON_WIFI");
    /** Leave wifi and use the mobile network. */
    public static final CheckEvent SWITCH_TO_3G = new CheckEvent("SWITCH_TO_3G");
    /** The user went to recharge the mobile data plan; check again. */
    public static final CheckEvent RECHARGE = new CheckEvent("RECHARGE");

    /**
     * Not instantiable; only the static constants are used.
     */
    private DeviceStatus() {
    }
}
