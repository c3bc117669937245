/*
 * Builds an explicit Intent for a service declared in this app's own manifest, chosen by matching
 * the service's label resource id. getAlertIntent fixes the label to alerting_alert_label, and
 * findAlertIntent scans the package's service entries and loads each matching class by name.
 * Lookup failures are swallowed, so the result may be null and every caller has to check it before
 * starting the service.
 */
package com.welvelia.android.alerting.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.welvelia.android.alerting.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertIntentFactory {

    private static final Logger logger = LoggerFactory.getLogger(AlertIntentFactory.class);

    public static Intent getAlertIntent(Context context) {
        return findAlertIntent(context, R.string.alerting_alert_label);
    }

    // Returns an intent for the last declared service of this package whose label matches labelResId.
    public static Intent findAlertIntent(Context context, int labelResId) {
        Intent intent = null;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES);
            ServiceInfo[] services = pi.services;
            if (services != null) {
                for (ServiceInfo si : services) {
                    if (si.labelRes == labelResId) {
                        // A later match overwrites an earlier one; if Class.forName throws, the
                        // loop stops and the method returns the match found before it, or null.
                        intent = new Intent(context, Class.forName(si.name));
                    }
                }
            }
        } catch (ClassNotFoundException ignored) {
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return intent;
    }

}
