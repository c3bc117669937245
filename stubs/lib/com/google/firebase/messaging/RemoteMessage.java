// Stand-in for Firebase Cloud Messaging's RemoteMessage (the registry serves no version with the support-library API
// this app uses): a pushed message with its sender, id and data map, as the push service hands it to the app.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage implements Parcelable {

    private final Bundle bundle;

    /** Keys "from" and "google.message_id" carry the sender and id; every other string entry is data. */
    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only "from" and "google.message_id" are left out. Firebase also drops other
            // "google."- and "gcm."-prefixed keys, "collapse_key" and "message_type", so such keys
            // show up as data here.
            if (value instanceof String && !key.equals("from") && !key.equals("google.message_id")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(bundle);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            return new RemoteMessage(in.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
