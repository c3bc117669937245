/*
 * Stands for: the app-manager service (com/welvelia/android/f/*, request/support/*): init-app,
 * update (identities, notification channels), report (usage sessions) and the usage ping.
 *
 * Recognises a request by the body the app builds in plain (request/support/RequestBodyBuilder):
 * a POST of JSON with the sections "ts", "device", "os", "application" and "network", sent with
 * "Authorization: Basic ...". Then:
 *   body has "sessions"   (ReportRequestBuilder)  -> report reply  {"code":0}
 *   body has "identities" (IdentitiesBuilder)     -> update reply  {"code":0,"ts":..,"identities":{..}}
 *   otherwise             (InitAppRequestBuilder) -> init-app reply {"code":0,"ts":..,"action":{..},
 *                                                    "configurations":[..],"polls":{..}}
 * and the usage ping (UseAppTracker) by its path shape: a GET ending in
 * {application id}/{version name}/{device id} of an application it has already seen in a body.
 * "ts" is the stand-in's clock (yyyyMMddHHmmss'Z', UTC) plus clockOffsetSeconds, so a test can make
 * the bad-clock dialog appear; "action" is initAppAction (OK, SHOULD_WORK, SHOULD_UPGRADE,
 * MUST_UPGRADE, NOT_COMPATIBLE); errorCode other than 0 makes every reply an error reply.
 */
package stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class AppManagerServer implements ProxyServer.StandIn {

    public volatile String initAppAction = "OK";
    public volatile String initAppMessage = "";
    public volatile String downloadUrl = null;
    public volatile long clockOffsetSeconds = 0;
    public volatile int errorCode = 0;
    public volatile int npsPoll = 0;
    public volatile int redirectToStorePoll = 0;
    /** key/value pairs of the first configuration; empty means "configurations":[]. */
    public final Map<String, String> configuration = Collections.synchronizedMap(new LinkedHashMap<>());

    public final AtomicInteger initAppHits = new AtomicInteger();
    public final AtomicInteger updateHits = new AtomicInteger();
    public final AtomicInteger reportHits = new AtomicInteger();
    public final AtomicInteger usageHits = new AtomicInteger();
    /** Notification channels (UpdateInfo fields) sent in the update reply; an update body's "channels" replace them. */
    public volatile JsonArray channels = JsonParser.parseString("[{\"id\":\"ALARM\",\"label\":\"Alarm\",\"selected\":true,"
            + "\"defaultSelected\":true},{\"id\":\"NEWS\",\"label\":\"News\",\"selected\":false,\"defaultSelected\":false},"
            + "{\"id\":\"TECH_SYNC\",\"label\":\"Sync\",\"selected\":true,\"defaultSelected\":true}]").getAsJsonArray();
    /** the bodies received, newest last. */
    public final List<JsonObject> bodies = Collections.synchronizedList(new ArrayList<>());

    /** "{application id}/{version name}/{device id}" of the applications seen in a body. */
    private final List<String> knownApps = Collections.synchronizedList(new ArrayList<>());

    void configure(JsonObject o) {
        if (o == null) {
            return;
        }
        if (o.has("initAppAction")) {
            initAppAction = o.get("initAppAction").getAsString();
        }
        if (o.has("clockOffsetSeconds")) {
            clockOffsetSeconds = o.get("clockOffsetSeconds").getAsLong();
        }
        if (o.has("configuration")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("configuration").entrySet()) {
                configuration.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    @Override
    public String name() {
        return "app-manager";
    }

    @Override
    public Http.Response serve(Http.Request r) {
        if (r.isPost()) {
            String auth = r.header("authorization");
            JsonObject body = parse(r.bodyText());
            if (auth == null || !auth.startsWith("Basic") || body == null
                    || !body.has("ts") || !body.has("device") || !body.has("os") || !body.has("application")) {
                return null;
            }
            bodies.add(body);
            remember(body);
            if (errorCode != 0) {
                JsonObject err = new JsonObject();
                err.addProperty("code", errorCode);
                err.addProperty("message", "stand-in error " + errorCode);
                return Http.Response.json(err.toString());
            }
            if (body.has("sessions")) {
                reportHits.incrementAndGet();
                ProxyServer.log("app-manager report");
                JsonObject o = new JsonObject();
                o.addProperty("code", 0);
                return Http.Response.json(o.toString());
            }
            if (body.has("identities")) {
                updateHits.incrementAndGet();
                ProxyServer.log("app-manager update");
                return Http.Response.json(update(body).toString());
            }
            initAppHits.incrementAndGet();
            ProxyServer.log("app-manager init-app");
            return Http.Response.json(initApp().toString());
        }
        if (r.isGet()) {
            String p = Http.decode(r.path);
            synchronized (knownApps) {
                for (String app : knownApps) {
                    if (p.endsWith("/" + app)) {
                        usageHits.incrementAndGet();
                        ProxyServer.log("app-manager usage");
                        JsonObject o = new JsonObject();
                        o.addProperty("code", 0);
                        return Http.Response.json(o.toString());
                    }
                }
            }
        }
        return null;
    }

    private void remember(JsonObject body) {
        try {
            String id = body.getAsJsonObject("application").get("id").getAsString();
            String version = body.getAsJsonObject("application").get("versionName").getAsString().split(" ")[0];
            String device = body.getAsJsonObject("device").get("id").getAsString();
            String key = id + "/" + version + "/" + device;
            if (!knownApps.contains(key)) {
                knownApps.add(key);
            }
        } catch (RuntimeException ignored) {
            // a body without these fields is still answered
        }
    }

    public String serverTime() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + clockOffsetSeconds * 1000L)) + "Z";
    }

    JsonObject initApp() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("ts", serverTime());
        JsonObject action = new JsonObject();
        action.addProperty("action", initAppAction);
        action.addProperty("count", String.valueOf(initAppHits.get()));
        action.addProperty("message", initAppMessage);
        if (downloadUrl == null) {
            action.add("downloadUrl", JsonNull.INSTANCE);
        } else {
            action.addProperty("downloadUrl", downloadUrl);
        }
        o.add("action", action);
        JsonArray configurations = new JsonArray();
        synchronized (configuration) {
            if (!configuration.isEmpty()) {
                JsonObject conf = new JsonObject();
                conf.addProperty("name", "stand-in");
                JsonArray content = new JsonArray();
                for (Map.Entry<String, String> e : configuration.entrySet()) {
                    JsonObject kv = new JsonObject();
                    kv.addProperty("key", e.getKey());
                    kv.addProperty("value", e.getValue());
                    content.add(kv);
                }
                conf.add("content", content);
                configurations.add(conf);
            }
        }
        o.add("configurations", configurations);
        JsonObject polls = new JsonObject();
        polls.addProperty("nps", npsPoll);
        polls.addProperty("redirectToStore", redirectToStorePoll);
        o.add("polls", polls);
        return o;
    }

    JsonObject update(JsonObject body) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("ts", serverTime());
        JsonObject identities = new JsonObject();
        JsonArray network = new JsonArray();
        identities.add("networkIdentities", network);
        JsonArray apps = new JsonArray();
        JsonObject sent = body.getAsJsonObject("identities");
        if (sent != null && sent.has("applicationIdentities")) {
            for (JsonElement e : sent.getAsJsonArray("applicationIdentities")) {
                apps.add(e.deepCopy());
            }
        }
        identities.add("applicationIdentities", apps);
        o.add("identities", identities);
        if (body.has("channels") && body.get("channels").isJsonArray()) {
            channels = body.getAsJsonArray("channels").deepCopy();
        }
        o.add("channels", channels.deepCopy());
        return o;
    }

    private static JsonObject parse(String text) {
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end < start) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(text.substring(start, end + 1));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
