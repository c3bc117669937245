/*
 * Receives a loaded list of JSON objects; an implementation may reject it by throwing
 * ServiceException.
 */
package com.welvelia.android.homescope.listeners;

import java.util.List;

import org.json.JSONObject;

import com.welvelia.android.common.error.ServiceException;

public interface JsonListListener {

    void onListLoaded(final List<JSONObject> list) throws ServiceException;
}
