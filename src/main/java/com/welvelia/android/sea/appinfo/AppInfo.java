/*
 * Identity and version values of the host app that the factory managers are built from.
 */
package com.welvelia.android.sea.appinfo;

public interface AppInfo {
    String getApplicationId ();
    String getApplicationKey ();
    String getVersionName ();
    int getVersionCode();
}
