/*
 * Builds the initapp request body by taking the common RequestBodyBuilder body and adding the push
 * id under application.pushId when one is given.
 */
package com.welvelia.android.f.initapp;

import android.content.Context;

import com.welvelia.android.request.support.RequestBodyBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class InitAppRequestBuilder extends RequestBodyBuilder {

    private final InitAppClient client;

    public InitAppRequestBuilder(Context _context, InitAppClient _client) {
        super(_context, _client);
        client = _client;
    }
    public JSONObject buildRequest(String _alertId) throws JSONException {
        // Common parameters
        final JSONObject baseRequest = super.build();

        // A null or empty id returns the common body unchanged; otherwise the base body must
        // contain an "application" object, or getJSONObject throws JSONException.
        if (_alertId != null && !_alertId.isEmpty()) {
            final JSONObject application = baseRequest.getJSONObject("application");
            putString(application, "pushId", _alertId);
        }
        return baseRequest;
    }

}
