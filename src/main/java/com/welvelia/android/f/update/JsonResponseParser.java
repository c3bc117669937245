/*
 * Turns the JSON reply of the update service into an UpdateResult. The shared request-support
 * parser first checks the reply code, which can throw ApiException before anything is read. The
 * timestamp and clock offset are then set, and the network and application identity arrays are
 * parsed entry by entry into ServiceEntry objects. An optional "channels" array becomes the update
 * list.
 */
package com.welvelia.android.f.update;

import com.welvelia.android.request.support.ApiException;
import com.welvelia.android.sea.update.model.data.ServiceEntry;
import com.welvelia.android.sea.update.model.data.UpdateInfo;
import com.welvelia.android.sea.update.model.data.UpdateResult;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser implements ResponseParser {

    /**
     * Missing fields fall back to the opt defaults: empty strings for value and type, false for
     * the flag, and a null user profile.
     */
    private ServiceEntry parseIdentity(JSONObject identity) {
        JSONObject userProfile = identity.optJSONObject("userProfile");
        return ServiceEntry.builder(identity.optString("value"), identity.optString("type"))
                .setUserProfile(userProfile)
                .setNetworkAuthenticated(identity.optBoolean("isNetworkAuthenticated"))
                .build();
    }

    @Override
    public UpdateResult parse(JSONObject json) throws JSONException, ApiException, ParseException {
        UpdateResult response = new UpdateResult();

        com.welvelia.android.request.support.ResponseParser parser = new com.welvelia.android.request.support.ResponseParser(json);
        parser.checkCode();
        response.timestamp = parser.getTimestamp();
        // System.currentTimeMillis()/1000 gives the device time in seconds, so a timestamp of 1000
        // read while the device is at 990 s gives an offset of 10.
        response.lastUpdate = response.timestamp - System.currentTimeMillis() / 1000;
        JSONObject identities = json.optJSONObject("identities");
        if (identities != null) {
            JSONArray networkIdentities = identities.optJSONArray("networkIdentities");
            if (networkIdentities != null) {
                for (int i = 0; i < networkIdentities.length(); i++) {
                    // Each entry must be a JSON object; anything else makes this cast throw
                    // ClassCastException, which parse does not declare.
                    JSONObject identity = (JSONObject) networkIdentities.get(i);
                    response.networkEntries.add(parseIdentity(identity));
                }
            }
            JSONArray applicationIdentities = identities.optJSONArray("applicationIdentities");
            if (applicationIdentities != null) {
                for (int i = 0; i < applicationIdentities.length(); i++) {
                    JSONObject identity = (JSONObject) applicationIdentities.get(i);
                    response.applicationEntries.add(parseIdentity(identity));
                }
            }
        }

        // The notification channels the service keeps for the application, when it sends them.
        JSONArray channels = json.optJSONArray("channels");
        if (channels != null) {
            // The array is passed on as text to UpdateInfo.deserialize; without the key, updates
            // keeps the value UpdateResult starts with.
            response.updates = UpdateInfo.deserialize(channels.toString());
        }
        return response;
    }
}
