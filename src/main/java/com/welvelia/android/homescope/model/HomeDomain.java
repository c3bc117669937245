package com.welvelia.android.homescope.model;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Domains of the home screen. ALERT and RECORDING have no label or menu icon, only a wheel icon.
 */
public enum  HomeDomain {
    /**
     * Surveillance domain
     */
    CAMERA(R.string.home_menu_title_video,
            R.drawable.menu_domainvideo,
            R.drawable.wheel_domain_video_enabled,
            ""),

    /**
     * Alerts domain
     */
    ALERT(0,
            0,
            R.drawable.wheel_domain_alert_enabled,
            ""),

    /**
     * Recording domain
     */
    RECORDING(0,
            0,
            R.drawable.wheel_domain_record_enabled,
            ""),

    /**
     * Security domain
     */
    SECURITY(R.string.home_menu_title_security,
            R.drawable.menu_domainsecurity,
            R.drawable.wheel_domain_security_enabled,
            ""),

    /**
     * Comfort domain
     */
    COMFORT(R.string.home_menu_title_comfort,
            R.drawable.menu_domainconfort,
            R.drawable.wheel_domain_comfort_enabled,
            ""),

    /**
     * Automation domain
     */
    AUTOMATION(R.string.home_menu_title_automation,
            R.drawable.menu_domaindomotic,
            R.drawable.wheel_domain_automation_enabled,
            ""),

    /**
     * History domain
     */
    HISTORY(R.string.home_menu_title_history,
            R.drawable.menu_domainhisto,
            R.drawable.wheel_domain_history_enabled,
            ""),

    /**
     * System domain
     */
    SYSTEM(R.string.home_menu_title_system,
            R.drawable.menu_domainaccess_systeme,
            R.drawable.wheel_domain_system_enabled,
            "");

    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(HomeDomain.class);

    private int labelRes = 0;
    private int menuIcon = 0;
    private int wheelIcon = 0;
    private String subtitle = null;

    private HomeDomain(int pLabel, int pMenuIcon, int pWheelIcon, String pSubtitle) {
        labelRes = pLabel;
        menuIcon = pMenuIcon;
        wheelIcon = pWheelIcon;
        subtitle = pSubtitle;
    }

    public int getWheelIcon() {
        return wheelIcon;
    }

    public int getMenuIcon() {
        return menuIcon;
    }

    public int getLabelRes() {
        return labelRes;
    }

    /**
     * CAMERA for a homescope account or with video. Otherwise SECURITY, even when no flag is set at all.
     */
    public static HomeDomain defaultDomain(StateFlags pFlags) {
        if (pFlags.isHomescopeAccount() || pFlags.isVideoEnabled()) {
            return CAMERA;
        }
        return SECURITY;
    }

    /**
     * Insertion order is the order of the returned list, so reordering these blocks changes that
     * order. The list is empty when none of video, alarm, comfort, automation or homescope is set. Energy, fitness and SSO are never
     * consulted.
     */
    public static List<HomeDomain> domainsFor(StateFlags pFlags) {
        List<HomeDomain> domains = new ArrayList<>();

        // Surveillance
        if (pFlags.isHomescopeAccount() || pFlags.isVideoEnabled()) {
            domains.add(CAMERA);
        }
        // Security
        if (pFlags.isHomescopeAccount() || pFlags.isVideoEnabled() || pFlags.isAlarmEnabled()) {
            domains.add(SECURITY);
        }
        // System
        if (!pFlags.isHomescopeAccount() && pFlags.isAlarmEnabled()) {
            domains.add(SYSTEM);
        }
        // History
        if (pFlags.isHomescopeAccount() || pFlags.isVideoEnabled() || pFlags.isAlarmEnabled()) {
            domains.add(HISTORY);
        }
        // Recording
        if (pFlags.isHomescopeAccount() || pFlags.isVideoEnabled()) {
            domains.add(RECORDING);
        }
        // Alert
        if (pFlags.isHomescopeAccount() || pFlags.isVideoEnabled() || pFlags.isAlarmEnabled()) {
            domains.add(ALERT);
        }
        // Automation
        if (pFlags.isAutomationEnabled()) {
            domains.add(AUTOMATION);
        }
        // Comfort
        if (pFlags.isComfortEnabled()) {
            domains.add(COMFORT);
        }


        return domains;
    }
}
