/*
 * Each setter overwrites one flag, and nothing is derived or checked between flags, so callers may
 * set them in any order. HomeDomain.defaultDomain and domainsFor read the video, alarm, comfort,
 * automation and homescope flags to decide which domains appear. isAnyFlagSet reports whether any
 * module flag is on.
 */
package com.welvelia.android.homescope.model;

/**
 * Mutable holder of the login module flags and the xid. Flags default to false and xid defaults to null.
 */
public class StateFlags  {
    private boolean videoEnabled = false;
    private boolean alarmEnabled = false;
    private boolean energyEnabled = false;
    private boolean comfortEnabled = false;
    private boolean automationEnabled = false;
    private boolean fitnessEnabled = false;
    /**
     * This flag alone makes HomeDomain offer camera, security, history, recording and alert, and
     * it keeps SYSTEM out even when alarm is on.
     */
    private boolean homescopeAccount = false;
    private boolean ssoAccount = false;
    /**
     * Stored independently of the flags and not considered by isAnyFlagSet.
     */
    private String xid = null;

    public void setXid(String pXid) {
        xid = pXid;
    }

    public void setVideoEnabled(boolean pVideoEnabled) {
        videoEnabled = pVideoEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setAlarmEnabled(boolean pAlarmEnabled) {
        alarmEnabled = pAlarmEnabled;
    }

    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public void setEnergyEnabled(boolean pEnergyEnabled) {
        energyEnabled = pEnergyEnabled;
    }

    public boolean isComfortEnabled() {
        return comfortEnabled;
    }

    public void setComfortEnabled(boolean pComfortEnabled) {
        comfortEnabled = pComfortEnabled;
    }

    public boolean isAutomationEnabled() {
        return automationEnabled;
    }

    public void setAutomationEnabled(boolean pAutomationEnabled) {
        automationEnabled = pAutomationEnabled;
    }

    public boolean isHomescopeAccount() {
        return homescopeAccount;
    }

    public void setFitnessEnabled(boolean pFitnessEnabled) {
        fitnessEnabled = pFitnessEnabled;
    }

    public boolean isSsoAccount() {
        return ssoAccount;
    }

    public String getXid() {
        return xid;
    }

    public void setHomescopeAccount(boolean pHomescopeAccount) {
        homescopeAccount = pHomescopeAccount;
    }

    public void setSsoAccount(boolean pSsoAccount) {
        ssoAccount = pSsoAccount;
    }

    /**
     * The SSO flag is not counted. Energy and fitness have no getters and matter only here.
     */
    public boolean isAnyFlagSet() {
        // With only ssoAccount true the result is false. With only energyEnabled true it is true,
        // although domainsFor would then return an empty list.
        return alarmEnabled || automationEnabled || comfortEnabled || energyEnabled || fitnessEnabled || videoEnabled || homescopeAccount;
    }

    @Override
    public String toString() {
        return "";
    }
}
