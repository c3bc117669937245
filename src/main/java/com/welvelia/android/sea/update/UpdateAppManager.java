package com.welvelia.android.sea.update;

import com.welvelia.android.http.HttpClient;
import com.welvelia.android.sea.common.AppManager;
import com.welvelia.android.sea.update.model.data.ServiceEntry;
import com.welvelia.android.sea.update.model.data.UpdateInfo;
import com.welvelia.android.sea.update.model.data.UpdateResult;

import java.util.List;

/**
 * Update service: identities and notification channels of the application.
 */
public interface UpdateAppManager extends AppManager {

    /**
     * Checks the given channels with the service; true when accepted.
     */
    boolean validate(HttpClient client, List<UpdateInfo> updates);

    /**
     * Sends the application identities; true when the request failed.
     */
    boolean checkIdentities(List<ServiceEntry> identities);

    /**
     * Applies the channel selection.
     */
    boolean requestChannels(List<UpdateInfo> channels);

    /**
     * Sends an update request without identities; true when the request failed.
     */
    boolean checkUpdate();

    /**
     * Result of the last request, or null when none ran yet.
     */
    UpdateResult getUpdateResult();

    /**
     * True while the user lets the application receive push alerts.
     */
    boolean isPushRegistrationEnabled();
}
