/*
 * Holds per-request network flags and optional credentials as plain fields whose defaults are
 * false or null. The getters report the fields as they are, and setUseApn is the one setter.
 */
package com.welvelia.android.http;

import android.net.NetworkInfo;

/**
 * Network preferences of one request. The default policy accepts any network, never forces https
 * and sends the client's credentials only when the APN authentication is asked for.
 */
public class NetworkPolicy {

    private boolean wifiOff = false;
    private boolean wifiForced = false;
    private boolean mobilePreferred = false;
    private boolean wifiRequired = false;
    private boolean mobileOnly = false;
    private boolean httpsRequired = false;
    private boolean useApn = false;
    private String login = null;
    private String password = null;

    public boolean isWifiOff() {
        return wifiOff;
    }

    public boolean isWifiForced() {
        return wifiForced;
    }

    public boolean isMobilePreferred() {
        return mobilePreferred;
    }

    public boolean isWifiRequired() {
        return wifiRequired;
    }

    public boolean isMobileOnly() {
        return mobileOnly;
    }

    /**
     * True when https is required and the request goes over a connected wifi network (a hot spot),
     * where the credentials travel in the URL.
     */
    public boolean isHttpsRequired(NetworkInfo wifiInfo) {
        // The https rule is conditional: even with httpsRequired true it returns false when
        // wifiInfo is null or not connected, for example on mobile data.
        return httpsRequired && wifiInfo != null && wifiInfo.isConnected();
    }

    public boolean hasCredentials() {
        // Both values must be non-null; a login without a password counts as no credentials.
        return login != null && password != null;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The client's credentials are sent with the request only when the APN authentication is used.
     */
    public boolean usesApn() {
        return useApn;
    }

    public void setUseApn(boolean useApn) {
        this.useApn = useApn;
    }
}
