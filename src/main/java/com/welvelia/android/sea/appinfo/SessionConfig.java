/*
 * Immutable AppInfo built from an id, a key, a version name and a version code, with each getter
 * returning its constructor value unchanged.
 */
package com.welvelia.android.sea.appinfo;

/**
 * The four values a manager was built with, given back as an AppInfo in the same order
 * StoreFactoryImpl reads them.
 */
public class SessionConfig implements AppInfo {

    private final String appId;
    private final String appKey;
    private final String versionName;
    private final int versionCode;

    /**
     * No argument is checked, so null strings pass through to the getters as null.
     */
    public SessionConfig(String appId, String appKey, String versionName, int versionCode) {
        this.appId = appId;
        this.appKey = appKey;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public String getApplicationId() {
        return appId;
    }

    @Override
    public String getApplicationKey() {
        return appKey;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }
}
