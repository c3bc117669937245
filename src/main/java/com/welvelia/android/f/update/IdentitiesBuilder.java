/*
 * Builds the JSON request body for an update request. build() from RequestBodyBuilder gives the
 * base object, and an "identities" object is then added with an "applicationIdentities" array
 * holding one entry per ServiceEntry: its type, its value and its network-authenticated flag.
 * UpdateAppManager creates this builder and uses it for both the body and the headers of its
 * posts.
 */
package com.welvelia.android.f.update;

import android.content.Context;

import com.welvelia.android.request.support.RequestBodyBuilder;
import com.welvelia.android.sea.update.model.data.ServiceEntry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentitiesBuilder extends RequestBodyBuilder {

    private final UpdateAppManager updateApp;

    public IdentitiesBuilder(Context context, UpdateAppManager updateApp) {
        super(context, updateApp);
        this.updateApp = updateApp;
    }

    private void addIdentities(JSONObject json, List<ServiceEntry> identityNames) throws JSONException {
        JSONObject identities = createObject(json, "identities");

        // A null list leaves out the applicationIdentities array, while an empty list gives an
        // empty one; checkUpdate() and requestChannels pass null.
        if ( identityNames != null ) {
            JSONArray applicationIdentities = createArray(identities, "applicationIdentities");
            for (ServiceEntry identity : identityNames) {
                JSONObject item = new JSONObject();
                putString(item, "type", identity.getType());
                putString(item, "value", identity.getValue());
                item.put("isNetworkAuthenticated", identity.isNetworkAuthenticated());
                applicationIdentities.put(item);
            }
        }
    }

    public JSONObject buildIdentities(List<ServiceEntry> identities) throws JSONException {
        JSONObject json = build();
        addIdentities(json, identities);
        return json;
    }

}
