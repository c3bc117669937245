/*
 * Checks how the account's StateFlags choose the home domains: which ones HomeDomain.domainsFor
 * lists, in what order, and which one defaultDomain returns.
 */
package com.welvelia.android.homescope.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HomeDomainTest {

    @Test
    public void domainsFollowTheAccountFlags() {
        // Video alone yields five domains with CAMERA first, and the default is that first entry.
        StateFlags camerasOnly = new StateFlags();
        camerasOnly.setVideoEnabled(true);
        assertEquals(Arrays.asList(HomeDomain.CAMERA, HomeDomain.SECURITY, HomeDomain.HISTORY,
                HomeDomain.RECORDING, HomeDomain.ALERT), HomeDomain.domainsFor(camerasOnly));
        assertEquals(HomeDomain.CAMERA, HomeDomain.defaultDomain(camerasOnly));

        // Alarm with comfort and automation puts SECURITY first, and the default again matches the
        // head of the list.
        StateFlags alarmWithHome = new StateFlags();
        alarmWithHome.setAlarmEnabled(true);
        alarmWithHome.setComfortEnabled(true);
        alarmWithHome.setAutomationEnabled(true);
        assertEquals(Arrays.asList(HomeDomain.SECURITY, HomeDomain.SYSTEM, HomeDomain.HISTORY,
                HomeDomain.ALERT, HomeDomain.AUTOMATION, HomeDomain.COMFORT),
                HomeDomain.domainsFor(alarmWithHome));
        assertEquals(HomeDomain.SECURITY, HomeDomain.defaultDomain(alarmWithHome));

        // With no flag set the list is empty.
        assertEquals(0, HomeDomain.domainsFor(new StateFlags()).size());
    }
}
