/*
 * Read-only splash settings exposed only through getters; no field has an initializer.
 */
package com.welvelia.android.theme.content.model;

import java.util.List;

/**
 * Splash settings of the content server (splash.json): a version, an enabled flag, and the
 * countries, orientations, splash ids and densities the splash images exist for.
 */
public class DeviceState {

    private int version;
    private boolean enabled;
    /**
     * The lists have no default, so each getter returns null when nothing filled the field.
     */
    private List<String> countries;
    private List<String> orientations;
    private List<String> splashIds;
    private List<String> densities;

    public int getVersion() {
        return version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<String> getCountries() {
        return countries;
    }

    public List<String> getOrientations() {
        return orientations;
    }

    public List<String> getSplashIds() {
        return splashIds;
    }

    public List<String> getDensities() {
        return densities;
    }
}
