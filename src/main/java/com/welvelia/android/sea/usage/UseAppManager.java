/*
 * Contract with a single call that reports usage for an application id and version name over a
 * given client.
 */
package com.welvelia.android.sea.usage;

import com.welvelia.android.http.HttpClient;
import com.welvelia.android.sea.common.AppManager;

/**
 * Usage service: reports that the application was opened.
 */
public interface UseAppManager extends AppManager {

    void trackUsage(HttpClient client, String applicationId, String versionName);
}
