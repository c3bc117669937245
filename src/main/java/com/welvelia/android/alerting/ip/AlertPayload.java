/*
 * Wraps an incoming push message so its alert fields can be read either directly from the Firebase
 * RemoteMessage or from a Bundle that carries it, which lets the payload cross an Intent and be
 * rebuilt on the other side. Both constructors keep the message parcelled under the
 * fcmRemoteMessage key, so copyDataInto followed by the Bundle constructor restores the same
 * message. When no message is present, getters fall back to flat Bundle keys. String fields are
 * translated into int codes for type and visibility, and URLs are derived from the default action
 * URL. Equality and hashing depend only on the push id.
 */
package com.welvelia.android.alerting.ip;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads alert fields from a RemoteMessage or from a Bundle. When a message is present, most
 * getters read only the map from message.getData().
 */
public class AlertPayload {
    /**
     * Never null after construction; it also carries the parcelled message.
     */
    private final Bundle bundle;
    private static final Logger log = LoggerFactory.getLogger(AlertPayload.class);
    /**
     * Stays null when built from a Bundle without the fcmRemoteMessage entry; every getter
     * branches on it.
     */
    private RemoteMessage message;

    public AlertPayload(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
        // Lets getParcelable find the RemoteMessage class when unparcelling a bundle that arrived
        // through an Intent.
        this.bundle.setClassLoader(RemoteMessage.class.getClassLoader());
        if (this.bundle.containsKey("fcmRemoteMessage")) {
            this.message = this.bundle.getParcelable("fcmRemoteMessage");
        }
    }

    public AlertPayload(RemoteMessage message) {
        this.message = message;
        this.bundle = new Bundle();
        this.bundle.setClassLoader(RemoteMessage.class.getClassLoader());
        // Storing the message under this key is what lets copyDataInto hand it to another
        // component and the Bundle constructor recover it there.
        this.bundle.putParcelable("fcmRemoteMessage", message);
    }

    /**
     * Mixes first, second and the push id in that order, counting each null as 0; with all three
     * null the result is ((0 + 31) * 31 + 0) * 31 + 0 = 29791. Int overflow wraps silently, and
     * payload must not be null.
     */
    public static int computeHash(AlertPayload payload, String first, String second) {
        return ((((((first != null ? first.hashCode() : 0) + 31) * 31) + (second != null ? second.hashCode() : 0)) * 31) + (payload.getPushId() != null ? payload.getPushId().hashCode() : 0));
    }

    /**
     * Maps codes from parseType back to names for ids 0 to 3. Id 0 always comes back as technical,
     * even when it was parsed from silent, and any other id gives null.
     */
    public static String typeName(int type_id) {
        switch (type_id) {
            case 0:
                return "technical";
            case 1:
                return "system";
            case 2:
                return "popup";
            case 3:
                return "webview";
            default:
                return null;
        }
    }

    public static String extractPathSuffix(String fullUrl, String pathSegment) {
        if (fullUrl == null) {
            return null;
        }
        String path = Uri.parse(fullUrl).getPath();
        if (pathSegment.equals(path)) {
            return "";
        }
        // The null path check can come after the equals call, because pathSegment.equals(null) is
        // simply false.
        if (path == null || !path.startsWith(pathSegment)) {
            return null;
        }
        return Uri.decode(path.substring(pathSegment.length(), path.length()));
    }

    public String getWebviewUrl() {
        if (this.message != null) {
            return (String) this.message.getData().get("webview_url");
        }
        return this.bundle.getString("webview_url");
    }

    public String getImageUrl() {
        if (this.message != null) {
            return (String) this.message.getData().get("image_url");
        }
        return this.bundle.getString("image_url");
    }

    /**
     * A missing or unrecognised level defaults to 1, the public level.
     */
    public int getVisibilityLevel() {
        return parseVisibility(this.message != null ? (String) this.message.getData().get("visibility_level") : this.bundle.getString("visibility_level"), 1);
    }

    /**
     * Matching ignores case; silent and technical both map to 0, and null or unknown strings keep
     * defValue.
     */
    protected int parseType(String typeStr, int defValue) {
        int type_id = defValue;
        if (typeStr != null) {
            typeStr = typeStr.toLowerCase(Locale.US);
            if ("system".equals(typeStr)) {
                type_id = 1;
            } else if ("popup".equals(typeStr)) {
                type_id = 2;
            } else if ("silent".equals(typeStr)) {
                type_id = 0;
            } else if ("webview".equals(typeStr)) {
                type_id = 3;
            } else if ("technical".equals(typeStr)) {
                type_id = 0;
            }
        }
        return type_id;
    }

    /**
     * Copies every entry of this payload's bundle, including the parcelled message, into b or into
     * a new Bundle; keys already in b with the same names are overwritten.
     */
    public Bundle copyDataInto(Bundle b) {
        if (b == null) {
            b = new Bundle();
        }
        b.putAll(this.bundle);
        return b;
    }

    public String getSender() {
        return this.message != null ? this.message.getFrom() : null;
    }

    public String resolveUrl(String relativePath) {
        String baseUrl = getDefaultActionUrl();
        if (baseUrl == null) {
            return relativePath;
        }
        Uri base = Uri.parse(baseUrl);
        return new Uri.Builder().scheme(base.getScheme()).authority(base.getAuthority()).path(relativePath).build().toString();
    }

    /**
     * Maps public to 1, private to 0 and secret to -1, ignoring case; anything else keeps
     * defLevel.
     */
    protected int parseVisibility(String levelStr, int defLevel) {
        int level = defLevel;
        if (levelStr != null) {
            levelStr = levelStr.toLowerCase(Locale.US);
            if ("public".equals(levelStr)) {
                level = 1;
            } else if ("private".equals(levelStr)) {
                level = 0;
            } else if ("secret".equals(levelStr)) {
                level = -1;
            }
        }
        return level;
    }

    public String getMessageId() {
        return this.message != null ? this.message.getMessageId() : null;
    }

    /**
     * The flat bundle int, defaulting to 0, is used unless the message carries the key; the
     * message value goes through Integer.parseInt, so a non-numeric string throws here.
     */
    public int getSunPushVersion() {
        return (this.message == null || !this.message.getData().containsKey("sun_push_version")) ? this.bundle.getInt("sun_push_version", 0) : Integer.parseInt((String) this.message.getData().get("sun_push_version"));
    }

    /**
     * From a message, push_id wins and view is the fallback; from a bundle, only the flat push_id
     * key is read.
     */
    public String getPushId() {
        String pushId = null;
        if (this.message != null) {
            Map<String, String> data = this.message.getData();
            if (data.containsKey("push_id")) {
                pushId = (String) data.get("push_id");
            } else if (data.containsKey("view")) {
                pushId = (String) data.get("view");
            }
        } else {
            pushId = this.bundle.getString("push_id");
        }
        return pushId;
    }

    public String getCampaignId() {
        return this.message != null ? (String) this.message.getData().get("campaign_id") : this.bundle.getString("campaign_id");
    }

    /**
     * Two payloads are equal only when both have a push id and the ids match, so a payload without
     * a push id is not equal even to itself.
     */
    public boolean equals(Object o) {
        if (!(o instanceof AlertPayload)) {
            return false;
        }
        String other = ((AlertPayload) o).getPushId();
        String own = getPushId();
        if (own == null || other == null || !own.equals(other)) {
            return false;
        }
        return true;
    }


    public String getCampaignIdOrEmpty() {
        String cid = getCampaignId();
        return cid == null ? "" : cid;
    }

    /**
     * From a message, body_text wins and alert is the fallback; a bundle is read only through
     * body_text.
     */
    public String getBodyText() {
        String body = null;
        if (this.message != null) {
            Map<String, String> data = this.message.getData();
            if (data.containsKey("body_text")) {
                body = (String) data.get("body_text");
            } else if (data.containsKey("alert")) {
                body = (String) data.get("alert");
            }
        } else {
            body = this.bundle.getString("body_text");
        }
        return body;
    }

    public String getBodyHtml() {
        return this.message != null ? (String) this.message.getData().get("body_html") : this.bundle.getString("body_html");
    }

    /**
     * Uses only the push id, which matches equals.
     */
    public int hashCode() {
        String pushId = getPushId();
        return pushId != null ? pushId.hashCode() : 0;
    }

    /**
     * From a message, default_action_url wins and url is the fallback, so the result can be null;
     * a bundle is read only through default_action_url.
     */
    public String getDefaultActionUrl() {
        if (this.message != null) {
            Map<String, String> data = this.message.getData();
            if (data.containsKey("default_action_url")) {
                return (String) data.get("default_action_url");
            }
            return (String) data.get("url");
        }
        return this.bundle.getString("default_action_url");
    }

    /**
     * Yields the part of the default action URL after /_openplayer/, or null when the URL is
     * absent or points elsewhere.
     */
    public String getOpenPlayerUrl() {
        return extractPathSuffix(getDefaultActionUrl(), "/_openplayer/");
    }

    public String getSound() {
        return this.message != null ? (String) this.message.getData().get("sound") : this.bundle.getString("sound");
    }

    public int getType() {
        // An absent or unknown type defaults to 2, the popup code.
        return parseType(this.message != null ? (String) this.message.getData().get("type") : this.bundle.getString("type"), 2);
    }

    public int getTypeForeground() {
        // Falls back to the resolved background type, so it also ends at 2 when neither field is
        // set.
        return parseType(this.message != null ? (String) this.message.getData().get("type_foreground") : this.bundle.getString("type_foreground"), getType());
    }

    /**
     * A missing value also lands in the catch, because Long.parseLong(null) throws
     * NumberFormatException, so both missing and non-numeric values give 0.
     */
    public long getEndTime() {
        long j = 0;
        try {
            j = Long.parseLong(this.message != null ? (String) this.message.getData().get("endtime") : this.bundle.getString("endtime"));
        } catch (NumberFormatException ex) {
        }
        return j;
    }

    public String getIconUrl() {
        return this.message != null ? (String) this.message.getData().get("icon_url") : this.bundle.getString("icon_url");
    }

    public String getTitle() {
        return this.message != null ? (String) this.message.getData().get("title") : this.bundle.getString("title");
    }

    /**
     * Only a message-backed payload can report true; a payload read from a bundle always returns
     * false.
     */
    public boolean hasUrl() {
        return this.message != null && this.message.getData().containsKey("url");
    }

    public String getBtn1Label() {
        return this.message != null ? (String) this.message.getData().get("btn1.label") : this.bundle.getString("btn1.label");
    }

    public String getBtn1Icon() {
        return this.message != null ? (String) this.message.getData().get("btn1.icon") : this.bundle.getString("btn1.icon");
    }

    public String getBtn1ActionUrl() {
        return this.message != null ? (String) this.message.getData().get("btn1.action_url") : this.bundle.getString("btn1.action_url");
    }

    public String toString() {
        return "";
    }

    public String getBtn2Label() {
        return this.message != null ? (String) this.message.getData().get("btn2.label") : this.bundle.getString("btn2.label");
    }

    public String getBtn2Icon() {
        return this.message != null ? (String) this.message.getData().get("btn2.icon") : this.bundle.getString("btn2.icon");
    }

    public String getBtn2ActionUrl() {
        return this.message != null ? (String) this.message.getData().get("btn2.action_url") : this.bundle.getString("btn2.action_url");
    }

    public String getBtn3Label() {
        return this.message != null ? (String) this.message.getData().get("btn3.label") : this.bundle.getString("btn3.label");
    }

    public String getBtn3Icon() {
        return this.message != null ? (String) this.message.getData().get("btn3.icon") : this.bundle.getString("btn3.icon");
    }

    public String getBtn3ActionUrl() {
        return this.message != null ? (String) this.message.getData().get("btn3.action_url") : this.bundle.getString("btn3.action_url");
    }
}
