package com.welvelia.android.sea.appinfo;

/**
 * Supplies the values StoreFactoryImpl passes to every manager it constructs.
 */
public interface AppInfo {
    String getAppName ();
    String getAppVersion ();
    String getDeviceId ();
    int getMinVersion();
}
