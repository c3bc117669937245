/*
 * Receives JSON item lists for an access id, with one callback for the first load and one for
 * later updates, plus the inherited generic list callback.
 */
package com.welvelia.android.homescope.listeners;

import java.util.List;

import org.json.JSONObject;

import com.welvelia.android.common.error.ServiceException;

public interface ItemsListener extends JsonListListener {

    void onItemsLoaded(final long accessId, final List<JSONObject> devices) throws ServiceException;

    void onItemsUpdated(final long accessId, final List<JSONObject> devices) throws ServiceException;
}
