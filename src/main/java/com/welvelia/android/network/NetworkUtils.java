/*
 * Static helpers that answer questions about the device's connectivity (mobile data, Wi-Fi,
 * Ethernet, roaming, airplane mode, SIM operator) and switch Wi-Fi off or on. Most lookups go
 * through private getters that cache one ConnectivityManager, TelephonyManager and WifiManager in
 * static fields tied to the last Context seen; passing a different Context instance clears all
 * three so they are fetched again from it, and a null Context makes them throw
 * NullPointerException. isNetworkAllowed combines the other checks: Ethernet or emulator first,
 * then Wi-Fi, then the mobile radio type against the allowed generations.
 */
package com.welvelia.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvelia.android.device.PrefsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {

    private static final Logger log = LoggerFactory.getLogger(NetworkUtils.class);

    // Caches pour limiter les appels à la récupération des managers (instance de Context inconnue)

    private static Context        appContext = null;
    private static ConnectivityManager connectivityManager = null;
    private static TelephonyManager    telephonyManager    = null;
    private static WifiManager         wifiManager         = null;

    /**
     * Outcome of disconnectWifi; EXCEPTION also covers a missing WifiManager, not only thrown
     * errors.
     */
    public enum WifiDisconnectResult {
        ALREADY_DISCONNECT, DISCONNECTED, UNABLE_TO_DISCONNECT, EXCEPTION;
    }

    public static boolean isRoaming(Context mCtx) {

        // Stays false when no TelephonyManager is available.
        boolean roamingNetwork = false;

        TelephonyManager teleMgr = getTelephonyManager(mCtx);
        if (teleMgr != null) roamingNetwork = teleMgr.isNetworkRoaming();

        return roamingNetwork;
    }

    public static boolean isOperatorCode(Context ctx, String pattern) {

        boolean isCorrectNetwork = false;

        String opCode = getSimOperator(ctx);
        if (opCode != null) {
            // Substring match anywhere in the code, so a pattern of "208" matches an operator code
            // of "20810"; a null pattern makes contains throw NullPointerException.
            isCorrectNetwork = opCode.contains(pattern);
        }
        return isCorrectNetwork;
    }

    public static boolean isMobileDataConnected(Context mCtx, boolean mustBeParanoid) {
        boolean isDataMobileConnected = false;

        NetworkInfo networkInfo = getMobileNetworkInfo(mCtx);
        if (networkInfo != null) {
            // In paranoid mode a connected mobile network counts only while the Wi-Fi radio is
            // switched off, so Wi-Fi that is enabled but not joined still gives false.
            if (mustBeParanoid) {
                isDataMobileConnected = networkInfo.isConnected() && !isWifiEnabled(mCtx);
            } else {
                isDataMobileConnected = networkInfo.isConnected();
            }
        }

        return isDataMobileConnected;
    }

    private static void checkNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT :
            case TelephonyManager.NETWORK_TYPE_GPRS :
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE :
            case TelephonyManager.NETWORK_TYPE_CDMA :
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS :
            case TelephonyManager.NETWORK_TYPE_HSPA :
            case TelephonyManager.NETWORK_TYPE_HSDPA :
            case TelephonyManager.NETWORK_TYPE_HSUPA :
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN :
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0 :
            case TelephonyManager.NETWORK_TYPE_EVDO_A :
            case TelephonyManager.NETWORK_TYPE_EVDO_B :
            case TelephonyManager.NETWORK_TYPE_IDEN :
            case TelephonyManager.NETWORK_TYPE_HSPAP :
                break;
            case TelephonyManager.NETWORK_TYPE_LTE :
                break;
        }
    }

    /**
     * Returns true at the first allowed path that matches, and false when nothing allowed is
     * connected, when no TelephonyManager exists, or when the mobile type fails every enabled
     * rule.
     */
    public static boolean isNetworkAllowed(Context ctx, boolean allowGPRS, boolean allowEDGE, boolean allowUMTS, boolean allowLTE,
                                           boolean allowWifi, boolean allowEthernetOrEmulator) {

        // Les cas exclus (émulateur, Ethernet, Wifi) renvoient TRUE sans vérifier le réseau mobile
        if (allowEthernetOrEmulator) {

            // Emulator and Ethernet are consulted only when allowEthernetOrEmulator is set.
            if (isEmulator(ctx)) {
                return true;
            }

            if (isEthernetConnected(ctx)) {
                return true;
            }
        }

        // Wi-Fi must be connected, not merely enabled.
        if (allowWifi && isWifiConnected(ctx)) {
            return true;
        }

        // Détection du type de réseau actif
        if (allowLTE || allowUMTS || allowEDGE || allowGPRS) {
            // The radio type is read only when ConnectivityManager reports mobile data connected.
            if (isMobileDataConnected(ctx, false)) {
                TelephonyManager teleMgr = getTelephonyManager(ctx);
                // A connected mobile network without a TelephonyManager is refused outright.
                if (teleMgr == null) {
                    return false;
                }

                int networkType = teleMgr.getNetworkType();
                checkNetworkType(networkType);
                // Relies on the ordering of the platform type constants, where UNKNOWN is 0, GPRS
                // 1, EDGE 2, UMTS 3 and LTE 13: allowGPRS accepts every known type, allowEDGE
                // types from EDGE up, allowUMTS UMTS and above plus UNKNOWN, and allowLTE only
                // LTE. Example: on HSPA (10) with only allowEDGE set, 10 >= 2 passes.
                if ( (allowGPRS && networkType >= TelephonyManager.NETWORK_TYPE_GPRS)
                        || (allowEDGE && networkType >= TelephonyManager.NETWORK_TYPE_EDGE)
                        || (allowUMTS && (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN
                            || networkType >= TelephonyManager.NETWORK_TYPE_UMTS))
                        || (allowLTE && networkType == TelephonyManager.NETWORK_TYPE_LTE)
                        ) {
                    // Cas idéal, rien à signaler
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isAirplaneModeOn(Context ctx) {
        // A missing setting reads as the default 0, giving false.
        return Settings.System.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    public static boolean isDataRoamingEnabled(Context ctx) {
        boolean dataRoamingAllowed = false;
        String data_roaming = Settings.Secure.getString(ctx.getContentResolver(),  Settings.Global.DATA_ROAMING);
        // A missing setting counts as roaming allowed; otherwise only "1", in any case, means
        // enabled.
        if (data_roaming == null) {
            dataRoamingAllowed = true;
        } else {
            dataRoamingAllowed = data_roaming.equalsIgnoreCase("1");
        }
        return dataRoamingAllowed;
    }

    public static boolean isEmulator(Context mCtx) {
        try {
            // Detection is by manufacturer string; the operator-name check runs only when reading
            // it throws.
            return Build.MANUFACTURER.equals("unknown");
        } catch (Exception e) {
            TelephonyManager teleMgr = getTelephonyManager(mCtx);
            if (teleMgr != null) {
                return "Android".equals(teleMgr.getNetworkOperatorName());
            }
        }

        return false;
    }

    /**
     * Both operator checks are substring matches on the SIM operator code from getSimOperator.
     */
    public static boolean isHomeOperatorNetwork(Context mCtx) {
        return isOperatorCode(mCtx, "20810");
    }

    public static boolean isAlternateOperator(Context mCtx) {
        return isOperatorCode(mCtx, "64710");
    }

    public static String getSimOperator(Context ctx) {

        // Placeholder returned whenever no usable SIM operator code can be read; getCachedSimCode
        // treats it as no value.
        final String DEFAULT_SIM_CODE = "00000";

        String simCode = DEFAULT_SIM_CODE;
        TelephonyManager mgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr != null) {

            boolean validState = false;
            simCode = mgr.getSimOperator();

            int simState = mgr.getSimState();
            // Only the READY and UNKNOWN states accept the reported code; in any other state the
            // placeholder is returned even if digits were read.
            if (simState == TelephonyManager.SIM_STATE_READY || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                // La puce SIM est dans un état normal
                validState = true;
            }

            if (!validState || simCode == null || simCode.length() <= 0) {
                // Si la situation n'est pas normale, on ignore le résultat du TelephonyManager
                simCode = DEFAULT_SIM_CODE;
            }
        }

        return simCode;
    }

    public static String getCachedSimCode(Context ctx) {

        // The stored value, or the placeholder when nothing has been stored yet.
        String cachedCode = PrefsHelper.getPersistentString(ctx, "simcode", "00000");
        String simCode = cachedCode;
        try {
            simCode = getSimOperator(ctx);
            // Only a real code overwrites the cache, so a later read without a SIM still returns
            // the last good one; with "20810" cached and "00000" read live, the result is "20810".
            if (simCode != null && simCode.length() > 0 && !simCode.equals("00000")) {
                PrefsHelper.setPersistentString(ctx, "simcode", simCode);
            } else {
                simCode = cachedCode;
            }
        } catch (Throwable t) {
            // Any failure, Errors included, falls back to the cached value.
            simCode = cachedCode;
        }

        return simCode;
    }

    // WIFI Utils

    public static boolean isWifiEnabled(Context mCtx) {
        WifiManager wifiMgr = getWifiManager(mCtx);
        // Reports the radio switch state, not whether a network is joined.
        return wifiMgr == null ? false : wifiMgr.isWifiEnabled();
    }


    public static boolean isWifiConnected(Context mCtx) {
        NetworkInfo networkInfo = getWifiNetworkInfo(mCtx);
        return networkInfo == null ? false : networkInfo.isConnected();
    }

    public static boolean turnWifiOff(Context ctx) {
        // Can block about 5 s. Returns true when Wi-Fi is off
        // afterwards or was already off.
        WifiDisconnectResult res = disconnectWifi(ctx);
        // ALREADY_DISCONNECT and DISCONNECTED both mean the radio ends up off.
        switch (res) {
            case ALREADY_DISCONNECT:
            case DISCONNECTED:
                return true;
            case UNABLE_TO_DISCONNECT:
            case EXCEPTION:
                return false;
            default:
                return false;
        }
    }

    public static boolean hasOperator(Context ctx) {
        TelephonyManager mgr = getTelephonyManager(ctx);
        // The operator must be non-null, non-empty and not the text "null" in any case;
        // getNetworkOperator is called up to three times.
        return (mgr != null && mgr.getNetworkOperator() != null && !mgr.getNetworkOperator().equals("") && !mgr.getNetworkOperator().equalsIgnoreCase("null"));
    }

    public static WifiDisconnectResult disconnectWifi(Context mCtx) {
        final int wifiDisconnectionDelay = 5000;

        try {
            WifiManager wifimgr = getWifiManager(mCtx);
            if (wifimgr == null) {
                return WifiDisconnectResult.EXCEPTION;
            }

            // Nothing is changed when the radio is already off.
            if (wifimgr.isWifiEnabled()) {
                boolean disconnect = wifimgr.disconnect();
                if (disconnect) {
                }
                wifimgr.setWifiEnabled(false);
                // Fixed wait before a single recheck, so a radio that turns off only after this
                // delay is reported as UNABLE_TO_DISCONNECT.
                Thread.sleep(wifiDisconnectionDelay);
                if (wifimgr.isWifiEnabled()) {
                    return WifiDisconnectResult.UNABLE_TO_DISCONNECT;
                } else {
                    return WifiDisconnectResult.DISCONNECTED;
                }

            } else {
                return WifiDisconnectResult.ALREADY_DISCONNECT;
            }

        } catch (Exception e) {
            return WifiDisconnectResult.EXCEPTION;
        }

    }

    public static boolean reconnectWifi(Context mCtx) {

        // Holds the result of the reconnect or enable request; it stays false when the manager is
        // missing or a call throws.
        boolean isConnectedOrConnecting = false;
        try {
            WifiManager wifimgr = getWifiManager(mCtx);
            if (wifimgr != null) {
                // Wifi actif : reconnexion ; sinon activation complète du Wifi
                isConnectedOrConnecting = wifimgr.isWifiEnabled() ? wifimgr.reconnect() : wifimgr.setWifiEnabled(true);
            }
        } catch (Exception e) {
        }
        return isConnectedOrConnecting;
    }

    public static String getWifiSsid(Context mCtx) {
        // Null when there is no WifiManager or no connection info.
        String wifiSsid = null;

        WifiManager wifimgr = getWifiManager(mCtx);
        if (wifimgr != null) {
            WifiInfo winfo = wifimgr.getConnectionInfo();
            wifiSsid = winfo == null ? null : winfo.getSSID();
        }

        return wifiSsid;
    }

    // ===== Partie spécifique liée au réseau =============================================

    public static boolean isEthernetConnected(Context mCtx) {

        NetworkInfo ethernetNetworkInfo = getEthernetNetworkInfo(mCtx);

        // False when there is no ConnectivityManager or no Ethernet network info.
        return ethernetNetworkInfo == null ? false : ethernetNetworkInfo.isConnected();
    }

    // ====================================================================================
    // Privates util methods
    // ===== Récupération des connectivity managers =================================================

    private static ConnectivityManager getConnectivityManager(Context context) {
        // Must run before the null check so a manager from an earlier Context is dropped first.
        resetManagersIfContextChanged(context);
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        resetManagersIfContextChanged(context);
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    private static WifiManager getWifiManager(Context context) {
        resetManagersIfContextChanged(context);
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }
    
    /**
     * The mobile, Wi-Fi and Ethernet lookups all return null when no ConnectivityManager is
     * available.
     */
    private static NetworkInfo getMobileNetworkInfo(Context mCtx) {
        resetManagersIfContextChanged(mCtx);

        ConnectivityManager connectivityManager = getConnectivityManager(mCtx);
        return connectivityManager == null ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
    }

    private static NetworkInfo getWifiNetworkInfo(Context mCtx) {
        resetManagersIfContextChanged(mCtx);

        ConnectivityManager connectivityManager = getConnectivityManager(mCtx);
        return connectivityManager == null ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo getEthernetNetworkInfo(Context mCtx) {
        resetManagersIfContextChanged(mCtx);

        ConnectivityManager connectivityManager = getConnectivityManager(mCtx);
        return connectivityManager == null ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    }

    private static void resetManagersIfContextChanged(Context context) {
        if (context == null) {
            throw new NullPointerException("Null context parameter");
        }
        // Identity comparison, so alternating between an Activity and the application context
        // refetches all three managers on each switch.
        if (appContext == context) { /* Nothing to do */
        } else {
            appContext = context;
            // Reset managers to force using new context on next usage
            connectivityManager = null;
            telephonyManager = null;
            wifiManager = null;
        }
    }
}
