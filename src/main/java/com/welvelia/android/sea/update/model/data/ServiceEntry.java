/*
 * Immutable identity record built through a Builder and written out as JSON by the nested
 * Serializer. builder takes the two required values, the setters fill the optional ones, and build
 * copies them all into a new entry. Serializer reads the private fields directly and turns a list
 * of entries into one JSON array text.
 */
package com.welvelia.android.sea.update.model.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One identity known to the update service: a value of a given type, whether the network
 * authenticated it, and the user profile the service attached to it.
 */
public class ServiceEntry {

    private final String value;
    private final String type;
    private final boolean networkAuthenticated;
    private final JSONObject userProfile;

    private ServiceEntry(Builder builder) {
        this.value = builder.value;
        this.type = builder.type;
        this.networkAuthenticated = builder.networkAuthenticated;
        this.userProfile = builder.userProfile;
    }

    public static Builder builder(String value, String type) {
        return new Builder(value, type);
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public boolean isNetworkAuthenticated() {
        return networkAuthenticated;
    }

    public JSONObject getUserProfile() {
        return userProfile;
    }

    /**
     * Optional fields start as false and null, so an entry built without the setters is not
     * network-authenticated and has no profile.
     */
    public static class Builder {
        private final String value;
        private final String type;
        private boolean networkAuthenticated;
        private JSONObject userProfile;

        Builder(String value, String type) {
            this.value = value;
            this.type = type;
        }

        public Builder setNetworkAuthenticated(boolean networkAuthenticated) {
            this.networkAuthenticated = networkAuthenticated;
            return this;
        }

        public Builder setUserProfile(JSONObject userProfile) {
            this.userProfile = userProfile;
            return this;
        }

        public ServiceEntry build() {
            return new ServiceEntry(this);
        }
    }

    /**
     * Writes a list of entries as a JSON array text, in the field names the service uses.
     */
    public static class Serializer {

        /**
         * A null list yields null rather than "[]", while an empty list yields "[]".
         */
        public static String serialize(List<ServiceEntry> entries) {
            if (entries == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            try {
                for (ServiceEntry entry : entries) {
                    JSONObject item = new JSONObject();
                    // JSONObject.put with a null value removes the key, so a null value or type
                    // leaves that field out of the item.
                    item.put("value", entry.value);
                    item.put("type", entry.type);
                    item.put("isNetworkAuthenticated", entry.networkAuthenticated);
                    // The profile is nested as a JSON object rather than as text, and is left out
                    // entirely when absent.
                    if (entry.userProfile != null) {
                        item.put("userProfile", entry.userProfile);
                    }
                    array.put(item);
                }
            } catch (JSONException e) {
                return null;
            }
            return array.toString();
        }
    }
}
