/*
 * Builds a startup module that keeps its worker thread in execute until the device has a network
 * that fits the required SIM and bearer. execute loops over findProblem. ask posts each problem
 * and waits for the user's reply, which handleEvent delivers from another thread through the
 * volatile answer field. Depending on the reply, the loop checks again, turns wifi off and checks
 * again, or stops.
 */
package com.welvelia.android.applicationmanager.module.init.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.welvelia.android.manager.module.init.DeviceStatus;
import com.welvelia.android.manager.module.init.ProbeEvents;
import com.welvelia.android.module.event.CheckEvent;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleEventListener;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.network.NetworkUtils;

/**
 * Builds the network connection check of the startup modules.
 */
public final class SfrNetworkModules {

    private SfrNetworkModules() {
    }

    /**
     * @param label          module label shown while it runs
     * @param operatorSimRequired the SIM must belong to the home operator
     * @param mobileRequired the application must reach its service over the mobile network
     * @param listener       receives the ProbeEvents the check posts
     */
    public static Module create(String label, boolean operatorSimRequired, boolean mobileRequired, ModuleEventListener listener) {
        return new NetworkCheckModule(label, operatorSimRequired, mobileRequired, listener);
    }

    /**
     * Checks that the device has a usable network before the service is called. Each problem is
     * posted as a ProbeEvents event; the module then waits for the user's answer (a DeviceStatus
     * event) and checks again, goes on, or switches from wifi to the mobile network.
     */
    public static class NetworkCheckModule extends Module {

        // Found by ApplicationManager.postModuleEvent, which looks for them among this class's
        // public CheckEvent fields.
        public static final CheckEvent CONTINUE = DeviceStatus.CONTINUE;
        public static final CheckEvent CONTINUE_ON_WIFI = DeviceStatus.CONTINUE_ON_WIFI;
        public static final CheckEvent SWITCH_TO_3G = DeviceStatus.SWITCH_TO_3G;
        public static final CheckEvent RECHARGE = DeviceStatus.RECHARGE;

        private final boolean operatorSimRequired;
        private final boolean mobileRequired;
        /**
         * Written by handleEvent and read by the waiting worker thread, hence volatile; null means
         * no reply has come yet.
         */
        private volatile CheckEvent answer;

        NetworkCheckModule(String label, boolean operatorSimRequired, boolean mobileRequired, ModuleEventListener listener) {
            super(ModuleId.APP_MANAGER_NETWORK_MODULE, 1, label, listener);
            this.operatorSimRequired = operatorSimRequired;
            this.mobileRequired = mobileRequired;
        }

        @Override
        public boolean checkPrecondition() throws ModuleException {
            return true;
        }

        @Override
        public void init() {
            // Cleared at each run, so a reply left from an earlier run is not taken as an answer.
            answer = null;
        }

        @Override
        public void execute() {
            final Context context = getManager().getContext();
            boolean done = false;
            while (!done) {
                // Each pass reads the device state again, so a problem the user has fixed drops
                // out and the next one, if any, is posted.
                EventType problem = findProblem(context);
                if (problem == null) {
                    done = true;
                } else {
                    CheckEvent reply = ask(problem);
                    // After wifi is off, the loop checks again. If turning it off fails, the error
                    // is posted, its reply is awaited but not used, and the check ends.
                    if (reply == SWITCH_TO_3G) {
                        if (!NetworkUtils.turnWifiOff(context)) {
                            ask(ProbeEvents.SWITCH_ERROR_DISCONNECTING_WIFI);
                            done = true;
                        }
                    } else if (reply != RECHARGE) {
                        // CONTINUE and CONTINUE_ON_WIFI accept the network as it is.
                        done = true;
                    }
                }
            }
        }

        /**
         * The first problem found, or null when the network can be used.
         */
        private EventType findProblem(Context context) {
            // Ethernet and the emulator count as a local network here, but the mobileRequired
            // branch below tests wifi alone.
            final boolean wifi = NetworkUtils.isWifiConnected(context) || NetworkUtils.isEthernetConnected(context)
                    || NetworkUtils.isEmulator(context);
            final boolean airplane = NetworkUtils.isAirplaneModeOn(context);
            // The order decides which problem is shown first: with only operatorSimRequired set
            // and airplane mode on, PLANE_MODE is returned before any SIM or no-network check.
            if (mobileRequired || operatorSimRequired) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephony == null || telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    return ProbeEvents.TELEPHONY_NOT_SUPPORTED;
                }
                if (airplane) {
                    return ProbeEvents.PLANE_MODE;
                }
                if (operatorSimRequired && !NetworkUtils.isHomeOperatorNetwork(context)) {
                    // isAlternateOperator chooses between the two SIM events when the SIM is not
                    // on the home network.
                    return NetworkUtils.isAlternateOperator(context) ? ProbeEvents.SRR_SIM : ProbeEvents.NOT_SFR_SIM;
                }
            }
            // When the mobile network is required, the method always returns inside this block, so
            // the plain no-network test below applies only when it is not.
            if (mobileRequired) {
                if (!NetworkUtils.hasOperator(context)) {
                    return ProbeEvents.IS_NOT_UNDER_GSM_COVERAGE;
                }
                if (NetworkUtils.isRoaming(context) && !NetworkUtils.isDataRoamingEnabled(context)) {
                    return ProbeEvents.IS_ON_ROAMING_AND_DATA_DISABLED;
                }
                // Wifi has to go even when mobile data is also up, since the service must be
                // reached over the mobile network.
                if (NetworkUtils.isWifiConnected(context)) {
                    return ProbeEvents.NEED_TO_SWITCH_TO_3G;
                }
                if (!NetworkUtils.isMobileDataConnected(context, false)) {
                    return ProbeEvents.MOBILE_DATA_KO;
                }
                return null;
            }
            // Without a mobile requirement any connection will do: only the lack of all of them is
            // a problem, with a different event under airplane mode.
            if (!wifi && !NetworkUtils.isMobileDataConnected(context, false)) {
                return airplane ? ProbeEvents.NO_NETWORK_PLANE_MODE : ProbeEvents.NO_NETWORK;
            }
            return null;
        }

        /**
         * Posts the problem and waits until the user's answer arrives through handleEvent.
         */
        private CheckEvent ask(EventType problem) {
            // Cleared before posting, so the reply to an earlier problem is not read as the reply
            // to this one.
            answer = null;
            postEvent(problem);
            while (answer == null) {
                // Bounded, so an answer that came just before the wait is not missed.
                waitFor(500);
            }
            return answer;
        }

        @Override
        public void handleEvent(CheckEvent eventType, Object... args) {
            // Any CheckEvent counts as the reply; the execute loop decides what it means.
            answer = eventType;
            wakeWaiters();
        }

        @Override
        public void complete() {
        }
    }
}
