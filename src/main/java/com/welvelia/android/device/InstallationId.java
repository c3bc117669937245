/*
 * Returns a random UUID for this installation, reading it from the encrypted persistent preference
 * file or creating and storing it when it is absent, then keeping it in a static field. The method
 * is synchronized, so concurrent first calls within one process produce a single value.
 */
package com.welvelia.android.device;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.UUID;

public class InstallationId extends SecurePrefs {
    private static final Logger log = LoggerFactory.getLogger(InstallationId.class);
    private static String installationId = null;

    public static synchronized String getInstallationId(Context ctx) {
        if (installationId != null)
            return installationId;

        installationId = getString(ctx, "com.welvelia.android.prefs.persistent", "Installation.ID", null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            putString(ctx, "com.welvelia.android.prefs.persistent", "Installation.ID", installationId);
        }

        return installationId;
    }
}
