/*
 * Answers three package-manager queries: an activity's display label, whether a package name is
 * installed, and whether a package has a launch intent. The two package checks return false for a
 * null or empty name without querying the package manager.
 */
package com.welvelia.android.theme.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;

public class PackageHelper {

    //----------------------------------------------------------------------------------------------
    // Debug
    //----------------------------------------------------------------------------------------------
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(PackageHelper.class);

    public static CharSequence getActivityLabel(Activity activity) {
        CharSequence charSequence;
        try {
            // Loads the label declared for this activity's component and converts it to a String;
            // if the component cannot be resolved, the activity's current title is used instead.
            charSequence = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).
                    loadLabel(activity.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e1) {
            charSequence = activity.getTitle();
        }
        return charSequence;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            // Scans the whole installed list linearly with flags 0 and stops at the first exact
            // name match.
            List<PackageInfo> piList = pm.getInstalledPackages(0);

            for (PackageInfo pi : piList) {
                if (packageName.equals(pi.packageName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean isLaunchable(Context context, String packageName) {
        boolean result = false;
        Intent intent = null;
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            // A non-null launch intent means the package has a launcher entry point; an installed
            // package without one returns false.
            intent = pm.getLaunchIntentForPackage(packageName);
        }
        if (intent != null) {
            result = true;
        }
        return result;
    }
}
