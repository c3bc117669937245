/*
 * Stands for: the home gateway's web service (XML over HTTP), read by the SAX handlers in
 * homescope/network and homescope/command, plus its password-reset JSON endpoint and the
 * sign-in code check. It keeps one home (account, gateway, sensors with values, cameras, alerts,
 * recordings, logs, scenarios, ambiances, alarm mode, settings) loaded from a JSON file, answers
 * from it and changes it on the commands it recognises.
 *
 * It recognises only what the app writes in plain:
 *  - camera commands by their path literal and "mac" parameter (CameraCommand): /move /zoom
 *    /cancelpan /record /stoprecord /tts /playsound /camsettings (name, da, led_mode, alert_pan,
 *    rec24, dp, flip) -> <status>OK</status>; /lights (action) -> LIGHTS; /mp4 -> MP4STREAM;
 *    /snapshot -> a JPEG; /pan -> a wide (panorama) JPEG; /ts and /flv -> a media stream;
 *  - /changemodeconnect (access_token, device_id, always_connected) -> CHANGEMODECONNECT;
 *  - checkcode (code, client, always_connected; CheckCodeClient) -> CHECKCODE with user_infos;
 *  - /resetpassword.json (JSON {"login":..}; PasswordResetClient) -> JSON, or 500 wsPasswordError;
 *  - the login: a form POST with the "deviceid" header (ApiService) -> LoginResult and the
 *    HC_SESSION cookie, or error WRONG_PASSWORD / SSO_BLOCKED;
 *  - by the shape of the parameter values the app formats in plain (their names and the rest of
 *    the address are hidden, so only values count; when a request has no query the trailing path
 *    segments that look like values are taken):
 *      "id:mode,id:mode"                       USR   detector modes
 *      sensor id + "rrggbb" + brightness       HUS   bulb colour (reply: customcolor)
 *      label + "rrggbb" + brightness           HUCA  new ambiance (reply: customcolor id)
 *      ambiance id + label + colour + bright.  HUCM  ambiance update
 *      login + sensor id + name                SER   rename
 *      sensor id + operation word or level     ASUC  plug, shutter or bulb command (reply: PLUGCONTROL;
 *                                                    KO UNREACHABLE_PLUG for a sensor of status UNREACHABLE)
 *      alert_msisdn=...                        UARS (KO INCORRECT_MSISDN unless digits)
 *      alert_msisdn2=, alert_msisdn_type=, alert_msisdn2_type=, alert_email=, alert_email2=   UARS, one field
 *      six values ending in two SMS|OUTCALL|MMS types   UAR  alert recipients
 *      one of on/off/custom                    UAM   alarm mode (reply: ALARM ASKFORPLANNING)
 *      sensor id + day|week|month|year         GRAQ  comfort graph: an HTML page of the station's value
 *      on/off then a mode                      UPRD  planning switch with the alarm mode
 *      one known id: a recording (RDU, delete), an ambiance (HUCD, delete), a scenario (SCPU, play),
 *        a sensor (ASU, plug status)
 *      the account's login (and one fixed      PARC  reset channels (reply: ResetLoginId); another
 *        value the app adds)                         address so: UNKNOWN_LOGIN
 *      the account's login and a recovery value PARV  reset validation
 *    A lone on/off is taken as an alarm mode, never as the planning switch (UPR) of the same shape;
 *    a lone alert id (read, delete or detail: same shape) changes nothing (recorded as "alert:<id>"); an
 *    alert's "media" (default mp4) is the extension of its video row's URL.
 * Every other request gets the whole document (document()): <status>OK</status> first, then every
 * section the parsers read, in an order where no parser's leftover state spoils another's result:
 * status, CHANGEMODECONNECT, ALARM, MP4STREAM, PLUGCONTROL, LIGHTS, LOGS, ALERTS, LISTENR,
 * scenarios, ResetLoginId, customcolors, Cameras, Sensors, LoginResult. (Several parsers never leave
 * their section: RecordListHandler must come after every ID/TIMESTAMP of LOGS and ALERTS, Sensors
 * after Cameras, LoginResult after the sensors' <automation>, the <id>s of customcolors after
 * <ids>; SsoIdsHandler and LoginXmlHandler both read the last <sso>, so both carry the same value.)
 *
 * Changes of the home are pushed through onChange (XmppServer): update_alarmmode (mode),
 * update_alertlist (an ALERTS document), delete_alert and delete_recording (id), update_plug (a
 * PLUGCONTROL document), update_reclist, update_sensorlist, update_camlist, update_logs ("refresh").
 *
 * Sessions: the login sets HC_SESSION; after expireSessions() those cookies get 403 (the app's
 * RetryTask then logs in again). Requests without the cookie are served.
 *
 * Stand-in paths of its own, for the links it hands out: /stand-in/icons/*.png,
 * /stand-in/records/{id}.jpg, /stand-in/records/{id}.mp4, /stand-in/stream/{mac}.mp4.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * serve() answers requests it can tell by literal path segments: it handles files, sign-in codes,
 * password reset and login before it checks the session cookie, and returns null for the rest.
 * serveAnyway() sorts a request by its values through an else-if chain where the first matching
 * shape wins, so branch order settles ambiguous requests. Both change the one deep-copied JSON
 * home under this object's lock, note each action in commands, and push changes through changed(),
 * which logs and drops listener failures. checkCode() removes each code it reads, so a code works
 * once. holdLists(true) parks document replies in wait() until they are released.
 */
public final class GatewayServer implements ProxyServer.Fallback {

    private static final Set<String> CAMERA_COMMANDS = Set.of("move", "zoom", "lights", "snapshot", "pan", "cancelpan",
            "mp4", "ts", "flv", "stopmp4", "record", "stoprecord", "tts", "playsound", "camsettings");
    private static final Set<String> OPERATIONS = Set.of("increase", "decrease", "stopdimming", "up", "down", "stop",
            "on", "off");
    private static final Set<String> MSISDN_TYPES = Set.of("SMS", "OUTCALL", "MMS", "UNKNOWN");

    private final JsonObject home;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> expiredSessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> signInCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile BiConsumer<String, String> push;
    private static final List<String> RECIPIENT_FIELDS =
            List.of("alert_msisdn2", "alert_msisdn_type", "alert_msisdn2_type", "alert_email", "alert_email2");

    /** plain labels of the commands recognised, in order (for tests). */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private boolean listsHeld;

    /** scheme://host of the last request, for links in pushed documents; memory only. */
    private volatile String lastOrigin = "";

    public GatewayServer(JsonObject home) {
        this.home = home.deepCopy();
        normalise();
    }

    /** While held, the requests answered with the home's document (the lists) wait, as a gateway slow to answer. */
    public synchronized void holdLists(boolean held) {
        listsHeld = held;
        notifyAll();
    }

    /** Files the gateway no longer has (their paths, e.g. /stand-in/records/alert201.jpg): answered 404. */
    public final java.util.Set<String> gone = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Called with (type, data) when the home changes, e.g. ("update_alarmmode", "ON"). */
    public void onChange(BiConsumer<String, String> listener) {
        this.push = listener;
    }

    @Override
    public String name() {
        return "gateway";
    }

    // ------------------------------------------------------------------ state access (tests)

    public synchronized String alarmMode() {
        return gateway().get("alarm_mode").getAsString();
    }

    public synchronized void setAlarmMode(String mode) {
        gateway().addProperty("alarm_mode", mode.toUpperCase(Locale.ROOT));
        changed("update_alarmmode", mode.toUpperCase(Locale.ROOT));
    }

    public synchronized boolean autoConnect() {
        return account().get("autoConnect").getAsBoolean();
    }

    public synchronized JsonObject snapshotOfHome() {
        return home.deepCopy();
    }

    public synchronized JsonObject account() {
        return home.getAsJsonObject("account");
    }

    /** Makes every session cookie issued so far answer 403, so the app logs in again. */
    public void expireSessions() {
        expiredSessions.addAll(sessions);
        sessions.clear();
    }

    /** Adds an alert as the gateway would on a detection, and pushes update_alertlist. */
    public synchronized int raiseAlert(String text) {
        JsonArray alerts = home.getAsJsonArray("alerts");
        int id = nextId(alerts, 201);
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("text", text);
        a.addProperty("timestamp", now());
        a.addProperty("date", dateOf(now()));
        a.addProperty("new", 1);
        a.addProperty("camera", "");
        a.add("recipients", new JsonArray());
        alerts.add(a);
        gateway().addProperty("new_alerts", gateway().get("new_alerts").getAsInt() + 1);
        addLog("alert", text);
        // the pushed data is an alert stream, which the app parses into its cache
        changed("update_alertlist", "<ALERTS>" + alertXml(a, lastOrigin) + "</ALERTS>");
        return id;
    }

    /** Removes an alert, as the gateway does when it is deleted elsewhere; pushes delete_alert. */
    public synchronized boolean deleteAlert(int id) {
        JsonObject a = byId(home.getAsJsonArray("alerts"), id);
        if (a == null) {
            return false;
        }
        home.getAsJsonArray("alerts").remove(a);
        changed("delete_alert", String.valueOf(id));
        return true;
    }

    /** Adds a recording of a camera (by mac); pushes update_reclist. */
    public synchronized int addRecording(String cameraMac, int seconds) {
        JsonArray recs = home.getAsJsonArray("recordings");
        JsonObject rec = new JsonObject();
        int id = nextId(recs, 101);
        rec.addProperty("id", id);
        rec.addProperty("camera", cameraMac);
        rec.addProperty("timestamp", now());
        rec.addProperty("date", dateOf(now()));
        rec.addProperty("duration", seconds);
        rec.addProperty("new", 1);
        recs.add(rec);
        changed("update_reclist", "refresh");
        return id;
    }

    /** Sets one value of a sensor (e.g. 16, "Temperature", "23"); pushes update_sensorlist. */
    public synchronized void setSensorValue(int sensorId, String name, String value) {
        JsonObject s = byId(home.getAsJsonArray("sensors"), sensorId);
        if (s == null) {
            throw new IllegalArgumentException("no sensor " + sensorId);
        }
        if (!s.has("values")) {
            s.add("values", new JsonArray());
        }
        JsonObject found = null;
        for (JsonElement e : s.getAsJsonArray("values")) {
            if (str(e.getAsJsonObject(), "name").equals(name)) {
                found = e.getAsJsonObject();
            }
        }
        if (found == null) {
            found = new JsonObject();
            found.addProperty("name", name);
            s.getAsJsonArray("values").add(found);
        }
        found.addProperty("value", value);
        changed("update_sensorlist", "refresh");
    }

    /** Adds a history line; pushes update_logs. */
    public synchronized void addHistory(String icon, String text) {
        addLog(icon, text);
        changed("update_logs", "refresh");
    }

    /** Issues a sign-in code, as the sign-in page does before redirecting. */
    String issueCode() {
        String code = token(12);
        signInCodes.put(code, System.currentTimeMillis());
        return code;
    }

    // ------------------------------------------------------------------ recognised by plain literals

    @Override
    public Http.Response serve(Http.Request r) throws IOException {
        String seg = r.lastSegment();
        if (!r.path.startsWith("/stand-in/")) {
            lastOrigin = r.origin();
        }
        if (r.path.startsWith("/stand-in/")) {
            return files(r);
        }
        if (seg.equals("checkcode") && r.param("code") != null) {
            return checkCode(r);
        }
        if (seg.equals("resetpassword.json")) {
            return resetPassword(r);
        }
        if (r.isPost() && r.header("deviceid") != null && isForm(r)) {
            return login(r);
        }
        Http.Response denied = sessionCheck(r);
        if (denied != null) {
            return denied;
        }
        if (seg.equals("changemodeconnect")) {
            return changeMode(r);
        }
        if (CAMERA_COMMANDS.contains(seg) && r.param("mac") != null) {
            return camera(r, seg);
        }
        return null;
    }

    private static boolean isForm(Http.Request r) {
        String t = r.header("content-type");
        return t != null && t.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
    }

    private Http.Response sessionCheck(Http.Request r) {
        String cookie = r.header("cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("HC_SESSION=")) {
                String v = p.substring("HC_SESSION=".length());
                if (expiredSessions.contains(v)) {
                    commands.add("403");
                    return Http.Response.status(403, "Forbidden");
                }
            }
        }
        return null;
    }

    private synchronized Http.Response login(Http.Request r) {
        JsonObject acc = account();
        List<String> v = values(r);
        boolean user = v.contains(acc.get("login").getAsString()) || v.contains(acc.get("email").getAsString());
        boolean secret = v.contains(acc.get("password").getAsString()) || v.contains(acc.get("token").getAsString());
        if (!user || !secret) {
            commands.add("login:WRONG_PASSWORD");
            return Http.Response.xml("<r><status>KO</status><error id=\"WRONG_PASSWORD\">WRONG_PASSWORD</error></r>");
        }
        if (acc.get("blocked").getAsBoolean()) {
            commands.add("login:SSO_BLOCKED");
            return Http.Response.xml("<r><status>KO</status><error id=\"SSO_BLOCKED\">SSO_BLOCKED</error></r>");
        }
        String session = token(24);
        sessions.add(session);
        commands.add("login");
        ProxyServer.log("gateway login");
        Http.Response resp = Http.Response.xml("<r><status>OK</status>" + loginResult() + "</r>");
        resp.header("Set-Cookie", "HC_SESSION=" + session + "; Path=/");
        return resp;
    }

    private synchronized Http.Response changeMode(Http.Request r) {
        String always = r.param("always_connected");
        if (always != null) {
            account().addProperty("autoConnect", "1".equals(always));
        }
        commands.add("changemodeconnect:" + always);
        return Http.Response.xml("<CHANGEMODECONNECT><status>OK</status></CHANGEMODECONNECT>");
    }

    private synchronized Http.Response checkCode(Http.Request r) {
        String code = r.param("code");
        Long issued = signInCodes.remove(code);
        if (issued == null) {
            commands.add("checkcode:INVALID_CODE");
            return Http.Response.xml("<CHECKCODE><status>KO</status><desc>INVALID_CODE</desc></CHECKCODE>");
        }
        String always = r.param("always_connected");
        if (always != null) {
            account().addProperty("autoConnect", "1".equals(always));
        }
        commands.add("checkcode");
        JsonObject acc = account();
        return Http.Response.xml("<CHECKCODE><status>OK</status><user_infos><sub>" + Http.esc(str(acc, "login"))
                + "</sub><access_token>" + Http.esc(str(acc, "token")) + "</access_token><name>" + Http.esc(str(acc, "name"))
                + "</name><email>" + Http.esc(str(acc, "email")) + "</email></user_infos></CHECKCODE>");
    }

    private synchronized Http.Response resetPassword(Http.Request r) {
        String login = null;
        try {
            JsonObject body = JsonParser.parseString(r.bodyText()).getAsJsonObject();
            login = body.get("login").getAsString();
        } catch (RuntimeException ignored) {
            // answered below as an unknown login
        }
        JsonObject acc = account();
        if (login == null || !(login.equals(str(acc, "login")) || login.equals(str(acc, "email")))) {
            commands.add("resetpassword:UNKNOWN_LOGIN");
            JsonObject err = new JsonObject();
            JsonObject e = new JsonObject();
            e.addProperty("code", "UNKNOWN_LOGIN");
            e.addProperty("message", "Unknown login");
            err.add("wsPasswordError", e);
            return Http.Response.of(500, "Internal Server Error", "application/json",
                    err.toString().getBytes(StandardCharsets.UTF_8));
        }
        commands.add("resetpassword");
        JsonObject ok = new JsonObject();
        ok.addProperty("login", login);
        ok.addProperty("notificationMedia", "SMS");
        return Http.Response.json(ok.toString());
    }

    private synchronized Http.Response camera(Http.Request r, String command) throws IOException {
        String mac = r.param("mac").toLowerCase(Locale.ROOT);
        JsonObject cam = null;
        for (JsonElement e : home.getAsJsonArray("cameras")) {
            if (str(e.getAsJsonObject(), "mac").equalsIgnoreCase(mac)) {
                cam = e.getAsJsonObject();
            }
        }
        if (cam == null) {
            commands.add(command + ":UNKNOWN_CAMERA");
            return Http.Response.xml("<r><status>KO</status><desc>UNKNOWN_CAMERA</desc></r>");
        }
        commands.add(command);
        ProxyServer.log("gateway camera " + command);
        switch (command) {
            case "lights": {
                String action = r.param("action");
                if (action != null) {
                    cam.addProperty("lights", "on".equals(action) ? 1 : 0);
                }
                int on = cam.has("lights") ? cam.get("lights").getAsInt() : 0;
                return Http.Response.xml("<LIGHTS><STATUS>" + on + "</STATUS></LIGHTS>");
            }
            case "snapshot":
                return Http.Response.bytes("image/jpeg", Media.jpeg(640, 360, mac.hashCode()));
            case "pan":
                return Http.Response.bytes("image/jpeg", Media.jpeg(1440, 360, mac.hashCode()));
            case "mp4":
                return Http.Response.xml("<MP4STREAM><URL>" + Http.esc(r.origin() + "/stand-in/stream/"
                        + mac.replace(":", "") + ".mp4") + "</URL></MP4STREAM>");
            case "ts":
                return Http.Response.bytes("video/mp2t", Media.transportStream(400));
            case "flv":
                return Http.Response.bytes("video/x-flv", Media.flv());
            case "zoom":
                if (r.param("level") != null) {
                    cam.addProperty("zoomLevel", r.param("level"));
                }
                break;
            case "record":
                cam.addProperty("recording", 1);
                break;
            case "stoprecord":
                if (cam.has("recording") && cam.get("recording").getAsInt() == 1) {
                    cam.addProperty("recording", 0);
                    JsonArray recs = home.getAsJsonArray("recordings");
                    JsonObject rec = new JsonObject();
                    int id = nextId(recs, 101);
                    rec.addProperty("id", id);
                    rec.addProperty("camera", mac);
                    rec.addProperty("timestamp", now());
                    rec.addProperty("date", dateOf(now()));
                    rec.addProperty("duration", 10);
                    rec.addProperty("new", 1);
                    recs.add(rec);
                    changed("update_reclist", "refresh");
                }
                break;
            case "tts":
                addLog("camera", "Message played on " + str(cam, "title"));
                break;
            case "camsettings":
                camSetting(cam, r, "name", "title");
                camSetting(cam, r, "da", "detection_active");
                camSetting(cam, r, "led_mode", "ledMode");
                camSetting(cam, r, "alert_pan", "alertPan");
                camSetting(cam, r, "rec24", "rec24");
                camSetting(cam, r, "dp", "detection_profile");
                camSetting(cam, r, "flip", "flip");
                changed("update_camlist", "refresh");
                break;
            default:
                break;
        }
        return Http.Response.xml("<r><status>OK</status></r>");
    }

    private static void camSetting(JsonObject cam, Http.Request r, String param, String key) {
        String v = r.param(param);
        if (v == null) {
            return;
        }
        if (v.matches("-?\\d+")) {
            cam.addProperty(key, Integer.parseInt(v));
        } else {
            cam.addProperty(key, v);
        }
    }

    private Http.Response files(Http.Request r) {
        String p = r.path;
        if (gone.contains(p)) {
            return Http.Response.status(404, "Not Found");
        }
        if (p.endsWith(".png")) {
            return Http.Response.bytes("image/png", ContentServer.png(48, 48, p.hashCode()));
        }
        if (p.endsWith(".jpg")) {
            return Http.Response.bytes("image/jpeg", Media.jpeg(320, 180, p.hashCode()));
        }
        if (p.endsWith(".mp4")) {
            return Http.Response.bytes("video/mp4", Media.mp4());
        }
        return Http.Response.status(404, "Not Found");
    }

    // ------------------------------------------------------------------ recognised by value shapes

    @Override
    public synchronized Http.Response serveAnyway(Http.Request r) {
        Http.Response denied = sessionCheck(r);
        if (denied != null) {
            return denied;
        }
        List<String> v = values(r);
        Integer plugFocus = null;
        String plugAction = "status";
        String askForPlanning = str(settings(), "askForPlanning");

        Integer sensorId = firstId(v, home.getAsJsonArray("sensors"));
        Integer ambianceId = firstId(v, home.getAsJsonArray("ambiances"));
        // Ambiance.getHexColor(): six hex digits, no '#' (a '#' is taken too)
        String color = first(v, "#?[0-9A-Fa-f]{6}");
        String csv = first(v, "\\d+:-?\\d+(,\\d+:-?\\d+)*");
        String op = null;
        String level = null;
        for (String s : v) {
            if (OPERATIONS.contains(s)) {
                op = s;
            }
        }
        JsonObject acc = account();
        boolean hasLogin = v.contains(str(acc, "login")) || v.contains(str(acc, "email"));
        List<String> modeWords = new ArrayList<>();
        List<Integer> knownIds = new ArrayList<>();
        int others = 0;
        for (String s : v) {
            if (Set.of("on", "off", "custom", "test").contains(s)) {
                modeWords.add(s);
            }
            if (s.matches("\\d{1,9}")) {
                int n = Integer.parseInt(s);
                for (String list : List.of("recordings", "ambiances", "scenarios", "sensors", "alerts")) {
                    if (byId(home.getAsJsonArray(list), n) != null && !knownIds.contains(n)) {
                        knownIds.add(n);
                    }
                }
            }
            if (!s.equals(str(acc, "login")) && !s.equals(str(acc, "email"))) {
                others++;
            }
        }
        int types = 0;
        for (String s : v) {
            if (MSISDN_TYPES.contains(s)) {
                types++;
            }
        }

        String period = first(v, "day|week|month|year");
        if (sensorId != null && period != null) {
            // GRAQ: the comfort graph page of one value of a station (date, id, period, value type, session)
            JsonObject s = byId(home.getAsJsonArray("sensors"), sensorId);
            StringBuilder page = new StringBuilder("<html><body><h1>").append(Http.esc(str(s, "name"))).append("</h1>");
            for (JsonElement e : s.has("values") ? s.getAsJsonArray("values") : new JsonArray()) {
                if (v.contains(str(e.getAsJsonObject(), "name").toLowerCase(Locale.ROOT))) {
                    page.append("<p>").append(Http.esc(str(e.getAsJsonObject(), "name"))).append(' ').append(period).append(' ')
                            .append(Http.esc(first(v, "\\d{2}/\\d{2}/\\d{4}"))).append(": ")
                            .append(Http.esc(str(e.getAsJsonObject(), "value"))).append("</p>");
                }
            }
            commands.add("graph:" + sensorId + ":" + period + ":" + first(v, "\\d{2}/\\d{2}/\\d{4}"));
            return Http.Response.text("text/html", page.append("</body></html>").toString());
        }
        if (csv != null) {
            // USR: detector modes, "id:code,id:code"
            for (String pair : csv.split(",")) {
                String[] kv = pair.split(":");
                JsonObject s = byId(home.getAsJsonArray("sensors"), Integer.parseInt(kv[0]));
                if (s != null) {
                    s.addProperty("customMode", Integer.parseInt(kv[1]));
                }
            }
            commands.add("detector-modes");
            changed("update_sensorlist", "refresh");
        } else if (color != null && !hasLogin) {
            String brightness = lastNumber(v, color);
            String rgb = "#" + color.replace("#", "").toUpperCase(Locale.ROOT);
            if (sensorId != null && !hasLogin) {
                // HUS: colour on a bulb; the reply carries the bulb's colour
                JsonObject s = byId(home.getAsJsonArray("sensors"), sensorId);
                JsonObject auto = s.has("automation") ? s.getAsJsonObject("automation") : new JsonObject();
                auto.addProperty("color", rgb);
                if (brightness != null) {
                    auto.addProperty("brightness", Integer.parseInt(brightness));
                }
                s.add("automation", auto);
                commands.add("bulb-colour");
                changed("update_sensorlist", "refresh");
                return Http.Response.xml("<r><status>OK</status>" + customColor(auto.has("custom_color_id")
                        ? auto.get("custom_color_id").getAsInt() : -1, str(s, "name"), rgb, brightness) + "</r>");
            }
            // HUCA and HUCM format the label just before the colour
            String label = v.indexOf(color) > 0 ? v.get(v.indexOf(color) - 1) : firstText(v, color);
            if (ambianceId != null) {
                // HUCM: ambiance update
                JsonObject a = byId(home.getAsJsonArray("ambiances"), ambianceId);
                if (label != null) {
                    a.addProperty("name", label);
                }
                a.addProperty("color", rgb);
                if (brightness != null) {
                    a.addProperty("brightness", Integer.parseInt(brightness));
                }
                commands.add("ambiance-update");
            } else {
                // HUCA: new ambiance; the reply gives its id
                JsonArray list = home.getAsJsonArray("ambiances");
                JsonObject a = new JsonObject();
                int id = nextId(list, 301);
                a.addProperty("id", id);
                a.addProperty("name", label == null ? "Ambiance " + id : label);
                a.addProperty("color", rgb);
                a.addProperty("brightness", brightness == null ? 100 : Integer.parseInt(brightness));
                list.add(a);
                commands.add("ambiance-create");
                return Http.Response.xml("<r><status>OK</status><customcolor><id>" + id + "</id></customcolor></r>");
            }
        } else if (hasLogin && sensorId != null && v.size() >= 3) {
            // SER: rename (login, sensor id, name)
            String name = valueAfter(v, String.valueOf(sensorId));
            if (name != null) {
                byId(home.getAsJsonArray("sensors"), sensorId).addProperty("name", name);
            }
            commands.add("rename");
            changed("update_sensorlist", "refresh");
        } else if (sensorId != null && v.size() >= 2 && (op != null
                || (level = valueAfter(v, String.valueOf(sensorId))) != null && level.matches("\\d+"))) {
            // ASUC: plug, shutter or bulb command
            JsonObject s = byId(home.getAsJsonArray("sensors"), sensorId);
            if ("UNREACHABLE".equals(str(s, "status"))) {
                // a device the gateway cannot reach refuses the command
                commands.add("plug:UNREACHABLE_PLUG");
                return Http.Response.xml("<r><status>KO</status><desc>UNREACHABLE_PLUG</desc></r>");
            }
            JsonObject auto = s.has("automation") ? s.getAsJsonObject("automation") : new JsonObject();
            s.add("automation", auto);
            int lvl = auto.has("level") ? auto.get("level").getAsInt() : 0;
            if (op == null) {
                lvl = Integer.parseInt(level);
                auto.addProperty("on_off", lvl > 0 ? 1 : 0);
                plugAction = "level";
            } else {
                switch (op) {
                    case "on": case "up":
                        auto.addProperty("on_off", 1);
                        lvl = op.equals("up") ? 100 : Math.max(lvl, 100);
                        break;
                    case "off": case "down":
                        auto.addProperty("on_off", 0);
                        lvl = 0;
                        break;
                    case "increase":
                        lvl = Math.min(100, lvl + 10);
                        auto.addProperty("on_off", 1);
                        break;
                    case "decrease":
                        lvl = Math.max(0, lvl - 10);
                        break;
                    default:
                        break;
                }
                plugAction = op;
            }
            auto.addProperty("level", lvl);
            plugFocus = sensorId;
            commands.add("plug:" + plugAction);
            // the pushed data is a plug document, which the app parses
            changed("update_plug", plugXml(s, plugAction));
        } else if (r.param("alert_msisdn") != null) {
            // UARS; a number of another shape is refused as the gateway does
            if (!r.param("alert_msisdn").matches("\\+?[0-9 ]{6,20}")) {
                commands.add("alert-msisdn:INCORRECT_MSISDN");
                return Http.Response.xml("<r><status>KO</status><desc>INCORRECT_MSISDN</desc></r>");
            }
            gateway().addProperty("alert_msisdn", r.param("alert_msisdn"));
            commands.add("alert-msisdn");
            changed("update_sensorlist", "refresh");
        } else if (RECIPIENT_FIELDS.stream().anyMatch(f -> r.param(f) != null)) {
            // UARS, one other recipient field: the second number, a number's type or an e-mail
            for (String field : RECIPIENT_FIELDS) {
                if (r.param(field) != null) {
                    gateway().addProperty(field, r.param(field));
                    commands.add("alert-recipient:" + field);
                }
            }
            changed("update_sensorlist", "refresh");
        } else if (types >= 2 && v.size() >= 6) {
            // UAR: msisdn1, msisdn2, email1, email2, type1, type2
            int i = v.size() - 6;
            JsonObject g = gateway();
            g.addProperty("alert_msisdn", v.get(i));
            g.addProperty("alert_msisdn2", v.get(i + 1));
            g.addProperty("alert_email", v.get(i + 2));
            g.addProperty("alert_email2", v.get(i + 3));
            g.addProperty("alert_msisdn_type", v.get(i + 4));
            g.addProperty("alert_msisdn2_type", v.get(i + 5));
            commands.add("alert-settings");
            changed("update_sensorlist", "refresh");
        } else if (!modeWords.isEmpty() && modeWords.size() <= 2 && knownIds.isEmpty()) {
            // UAM (mode alone) or UPRD (planning switch, then mode)
            String mode = modeWords.get(modeWords.size() - 1);
            String planning = modeWords.size() == 2 ? modeWords.get(0) : null;
            if (planning != null) {
                gateway().addProperty("planning", "on".equals(planning) ? 1 : 0);
            }
            String newMode = mode.toUpperCase(Locale.ROOT);
            String old = alarmMode();
            gateway().addProperty("alarm_mode", newMode);
            addLog("alarm", "Alarm mode " + newMode);
            commands.add("alarm-mode:" + newMode + (planning != null ? ":planning-" + planning : ""));
            if (!newMode.equals(old) || planning != null) {
                changed("update_alarmmode", newMode);
            }
            if (planning != null || !"ON".equals(newMode)) {
                askForPlanning = "TURN_OFF";
            }
        } else if (knownIds.size() == 1 && modeWords.isEmpty()) {
            int id = knownIds.get(0);
            JsonObject rec = byId(home.getAsJsonArray("recordings"), id);
            JsonObject amb = byId(home.getAsJsonArray("ambiances"), id);
            JsonObject scen = byId(home.getAsJsonArray("scenarios"), id);
            if (rec != null) {
                home.getAsJsonArray("recordings").remove(rec);
                commands.add("recording-delete");
                changed("delete_recording", String.valueOf(id));
            } else if (amb != null) {
                home.getAsJsonArray("ambiances").remove(amb);
                commands.add("ambiance-delete");
            } else if (scen != null) {
                addLog("scenario", "Scenario played: " + str(scen, "name"));
                scen.addProperty("lastPlayed", now());
                commands.add("scenario-play");
                changed("update_logs", "refresh");
            } else if (sensorId != null) {
                plugFocus = sensorId;
                commands.add("plug:status");
            } else if (byId(home.getAsJsonArray("alerts"), id) != null) {
                // an alert's read flag, delete or detail: recorded only (tests)
                commands.add("alert:" + id);
            }
        } else if (hasLogin && (others == 0 || v.size() == 2 && !hasRecoveryValue(v))) {
            // PARC: which channels can reset the password (the login and one fixed value)
            commands.add("reset-check");
            return Http.Response.xml("<r><status>OK</status>" + resetLoginId() + "</r>");
        } else if (!v.isEmpty() && v.size() <= 2 && !hasLogin && v.get(v.size() - 1).contains("@")) {
            commands.add("reset-check:UNKNOWN_LOGIN");
            return Http.Response.xml("<r><status>KO</status><desc>UNKNOWN_LOGIN</desc></r>");
        } else if (hasLogin) {
            // PARV: the chosen channel is validated
            commands.add("reset-validate");
        }
        while (listsHeld) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return Http.Response.xml(document(r, plugFocus, plugAction, askForPlanning));
    }

    // ------------------------------------------------------------------ the document

    /** Every section the parsers read; see the class comment for the order. */
    synchronized String document(Http.Request r, Integer plugFocus, String plugAction, String askForPlanning) {
        StringBuilder x = new StringBuilder(8192);
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><status>OK</status>");
        x.append("<CHANGEMODECONNECT/>");
        x.append("<ALARM><ASKFORPLANNING>").append(Http.esc(askForPlanning)).append("</ASKFORPLANNING></ALARM>");
        JsonArray cams = home.getAsJsonArray("cameras");
        if (cams.size() > 0) {
            x.append("<MP4STREAM><URL>").append(Http.esc(r.origin() + "/stand-in/stream/"
                    + str(cams.get(0).getAsJsonObject(), "mac").replace(":", "") + ".mp4")).append("</URL></MP4STREAM>");
        }
        JsonObject plug = plugFocus != null ? byId(home.getAsJsonArray("sensors"), plugFocus) : firstControllable();
        if (plug != null) {
            x.append(plugXml(plug, plugAction));
        }
        int lights = cams.size() > 0 ? intOr(cams.get(0).getAsJsonObject(), "lights", 0) : 0;
        x.append("<LIGHTS><STATUS>").append(lights).append("</STATUS></LIGHTS>");
        x.append("<LOGS>");
        for (JsonElement e : sortedByTime(home.getAsJsonArray("logs"))) {
            JsonObject l = e.getAsJsonObject();
            x.append("<LOG><DATE>").append(Http.esc(str(l, "date"))).append("</DATE><TIMESTAMP>")
                    .append(l.get("timestamp").getAsLong()).append("</TIMESTAMP><ICON>")
                    .append(Http.esc(r.origin() + "/stand-in/icons/log_" + str(l, "icon") + ".png"))
                    .append("</ICON><TEXT>").append(Http.esc(str(l, "text"))).append("</TEXT></LOG>");
        }
        x.append("</LOGS>");
        x.append("<ALERTS>");
        for (JsonElement e : sortedByTime(home.getAsJsonArray("alerts"))) {
            x.append(alertXml(e.getAsJsonObject(), r.origin()));
        }
        x.append("</ALERTS>");
        x.append("<LISTENR>");
        for (JsonElement e : sortedByTime(home.getAsJsonArray("recordings"))) {
            JsonObject rec = e.getAsJsonObject();
            int id = rec.get("id").getAsInt();
            x.append("<ENR><ID>").append(id).append("</ID><NOMCAM>").append(Http.esc(cameraTitle(str(rec, "camera"))))
                    .append("</NOMCAM><ENRDATE>").append(Http.esc(str(rec, "date"))).append("</ENRDATE><SNAPSHOTURL>")
                    .append(Http.esc(r.origin() + "/stand-in/records/" + id + ".jpg")).append("</SNAPSHOTURL><VIDEOURL>")
                    .append(Http.esc(r.origin() + "/stand-in/records/" + id + ".mp4")).append("</VIDEOURL><DUREE>")
                    .append(intOr(rec, "duration", 10)).append("</DUREE><NEW>").append(intOr(rec, "new", 0))
                    .append("</NEW><TIMESTAMP>").append(rec.get("timestamp").getAsLong()).append("</TIMESTAMP></ENR>");
        }
        x.append("</LISTENR>");
        x.append("<scenarios>");
        for (JsonElement e : home.getAsJsonArray("scenarios")) {
            JsonObject s = e.getAsJsonObject();
            x.append("<scenario id=\"").append(s.get("id").getAsInt()).append("\" active=\"").append(intOr(s, "active", 0))
                    .append("\" editable=\"").append(intOr(s, "editable", 1)).append("\" trigger_id=\"")
                    .append(intOr(s, "trigger_id", 0)).append("\" name=\"").append(Http.esc(str(s, "name")))
                    .append("\"><detail>").append(Http.esc(str(s, "detail"))).append("</detail><actions>")
                    .append(Http.esc(str(s, "actions"))).append("</actions></scenario>");
        }
        x.append("</scenarios>");
        x.append(resetLoginId());
        x.append("<customcolors>");
        for (JsonElement e : home.getAsJsonArray("ambiances")) {
            JsonObject a = e.getAsJsonObject();
            x.append(customColor(a.get("id").getAsInt(), str(a, "name"), str(a, "color"), str(a, "brightness")));
        }
        x.append("</customcolors>");
        x.append(cameras());
        x.append(sensors(r));
        x.append(loginResult());
        x.append("</r>");
        return x.toString();
    }

    private String alertXml(JsonObject a, String origin) {
        StringBuilder x = new StringBuilder();
        int id = a.get("id").getAsInt();
        x.append("<ALERT><ID>").append(id).append("</ID><TEXT>").append(Http.esc(str(a, "text")))
                .append("</TEXT><DATE>").append(Http.esc(str(a, "date"))).append("</DATE><SNAPSHOTURL>")
                .append(Http.esc(origin + "/stand-in/records/alert" + id + ".jpg")).append("</SNAPSHOTURL><NEW>")
                .append(intOr(a, "new", 0)).append("</NEW><TIMESTAMP>").append(a.get("timestamp").getAsLong())
                .append("</TIMESTAMP><RECIPIENTS>");
        if (a.has("recipients")) {
            for (JsonElement re : a.getAsJsonArray("recipients")) {
                JsonObject rc = re.getAsJsonObject();
                x.append("<RECIPIENT type=\"").append(Http.esc(str(rc, "type"))).append("\">")
                        .append(Http.esc(str(rc, "value"))).append("</RECIPIENT>");
            }
        }
        x.append("</RECIPIENTS><VIDEOS>");
        String camMac = str(a, "camera");
        if (!camMac.isEmpty()) {
            x.append("<VIDEO><ID>").append(id).append("</ID><NAME>").append(Http.esc(cameraTitle(camMac)))
                    .append("</NAME><DATE>").append(Http.esc(str(a, "date"))).append("</DATE><SNAPSHOTURL>")
                    .append(Http.esc(origin + "/stand-in/records/alert" + id + ".jpg"))
                    .append("</SNAPSHOTURL><VIDEOURL>").append(Http.esc(origin + "/stand-in/records/alert" + id + "." + (a.has("media") ? str(a, "media") : "mp4")))
                    .append("</VIDEOURL></VIDEO>");
        }
        return x.append("</VIDEOS></ALERT>").toString();
    }

    private String plugXml(JsonObject plug, String action) {
        JsonObject auto = plug.has("automation") ? plug.getAsJsonObject("automation") : new JsonObject();
        return "<PLUGCONTROL uid=\"" + plug.get("id").getAsInt() + "\"><ACTION>" + action + "</ACTION><LEVEL>"
                + intOr(auto, "level", 0) + "</LEVEL><ONOFF>" + intOr(auto, "on_off", 0) + "</ONOFF><CONSO>"
                + intOr(auto, "conso", 0) + "</CONSO></PLUGCONTROL>";
    }

    private static String customColor(int id, String label, String color, String brightness) {
        return "<customcolor><id>" + id + "</id><label>" + Http.esc(label) + "</label><color>"
                + Http.esc(color.replace("#", "")) + "</color><brightness>" + Http.esc(brightness == null ? "100" : brightness)
                + "</brightness></customcolor>";
    }

    private String resetLoginId() {
        JsonObject acc = account();
        StringBuilder x = new StringBuilder("<ResetLoginId><sso>").append(intOr(acc, "sso", 0)).append("</sso><ids>");
        if (acc.has("recovery")) {
            for (JsonElement e : acc.getAsJsonArray("recovery")) {
                JsonObject o = e.getAsJsonObject();
                x.append("<id type=\"").append(Http.esc(str(o, "type"))).append("\">").append(Http.esc(str(o, "value")))
                        .append("</id>");
            }
        }
        return x.append("</ids></ResetLoginId>").toString();
    }

    private String cameras() {
        JsonObject cs = home.getAsJsonObject("cameraSettings");
        StringBuilder x = new StringBuilder("<Cameras");
        attributes(x, cs);
        x.append('>');
        for (JsonElement e : home.getAsJsonArray("cameras")) {
            JsonObject c = e.getAsJsonObject();
            x.append("<Camera id=\"").append(c.get("id").getAsInt()).append("\">");
            for (String k : List.of("title", "model", "mac", "ledMode", "ledStatus", "zoom", "privacyButton", "pirCamera",
                    "alertPan", "rec24", "detection_active", "detection_profile", "flip")) {
                if (c.has(k)) {
                    x.append('<').append(k).append('>').append(Http.esc(str(c, k))).append("</").append(k).append('>');
                }
            }
            x.append("</Camera>");
        }
        StringBuilder voices = new StringBuilder();
        for (JsonElement e : home.getAsJsonArray("voices")) {
            JsonObject o = e.getAsJsonObject();
            if (voices.length() > 0) {
                voices.append('|');
            }
            voices.append(str(o, "id")).append(';').append(str(o, "name"));
        }
        if (voices.length() > 0) {
            x.append("<voices>").append(Http.esc(voices)).append("</voices>");
        }
        return x.append("</Cameras>").toString();
    }

    private String sensors(Http.Request r) {
        StringBuilder x = new StringBuilder("<Sensors");
        attributes(x, gateway());
        x.append('>');
        for (JsonElement e : home.getAsJsonArray("sensors")) {
            JsonObject s = e.getAsJsonObject();
            x.append("<Sensor id=\"").append(s.get("id").getAsInt()).append('"');
            for (String a : List.of("rrd_id", "nameable", "brand")) {
                if (s.has(a)) {
                    x.append(' ').append(a).append("=\"").append(Http.esc(str(s, a))).append('"');
                }
            }
            x.append('>');
            for (String k : List.of("deviceMac", "deviceType", "deviceModel", "deviceVersion", "name", "long_name",
                    "name_gender", "batteryLevel", "signalLevel", "customMode", "lastTriggerTime", "status", "categories",
                    "trigger")) {
                if (s.has(k)) {
                    x.append('<').append(k).append('>').append(Http.esc(str(s, k))).append("</").append(k).append('>');
                }
            }
            if (s.has("automation")) {
                x.append("<automation");
                attributes(x, s.getAsJsonObject("automation"));
                x.append("/>");
            }
            String type = str(s, "deviceType").toLowerCase(Locale.ROOT);
            String icons = r.origin() + "/stand-in/icons/" + type;
            x.append("<icons><system>").append(Http.esc(icons + "_system.png")).append("</system><on>")
                    .append(Http.esc(icons + "_on.png")).append("</on><off>").append(Http.esc(icons + "_off.png"))
                    .append("</off><level>").append(Http.esc(icons + "_level.png")).append("</level><mask>")
                    .append(Http.esc(icons + "_mask.png")).append("</mask><outline>").append(Http.esc(icons + "_outline.png"))
                    .append("</outline></icons>");
            if (s.has("values")) {
                x.append("<sensorValues>");
                for (JsonElement ve : s.getAsJsonArray("values")) {
                    JsonObject val = ve.getAsJsonObject();
                    String name = str(val, "name");
                    x.append("<sensorValue name=\"").append(Http.esc(name)).append("\" icon=\"")
                            .append(Http.esc(r.origin() + "/stand-in/icons/value_" + name.toLowerCase(Locale.ROOT) + ".png"))
                            .append("\">").append(Http.esc(str(val, "value"))).append("</sensorValue>");
                }
                x.append("</sensorValues>");
            }
            x.append("</Sensor>");
        }
        return x.append("</Sensors>").toString();
    }

    private String loginResult() {
        JsonObject acc = account();
        JsonObject f = acc.getAsJsonObject("flags");
        StringBuilder x = new StringBuilder("<LoginResult><xid>").append(Http.esc(str(acc, "xid"))).append("</xid>");
        for (String k : List.of("video", "alarm", "energy", "comfort", "automation", "fitness", "homescope")) {
            x.append('<').append(k).append('>').append(intOr(f, k, 0)).append("</").append(k).append('>');
        }
        // the same sso value as ResetLoginId, since both parsers read the last <sso> of a document
        x.append("<sso>").append(intOr(acc, "sso", 0)).append("</sso></LoginResult>");
        return x.toString();
    }

    // ------------------------------------------------------------------ helpers

    private void normalise() {
        for (String list : List.of("sensors", "cameras", "voices", "alerts", "recordings", "logs", "scenarios",
                "ambiances")) {
            if (!home.has(list)) {
                home.add(list, new JsonArray());
            }
        }
        for (String obj : List.of("account", "gateway", "cameraSettings", "settings")) {
            if (!home.has(obj)) {
                home.add(obj, new JsonObject());
            }
        }
        JsonObject acc = account();
        for (String k : List.of("login", "password", "token", "xid", "name", "email")) {
            if (!acc.has(k)) {
                acc.addProperty(k, "");
            }
        }
        if (!acc.has("blocked")) {
            acc.addProperty("blocked", false);
        }
        if (!acc.has("autoConnect")) {
            acc.addProperty("autoConnect", false);
        }
        if (!acc.has("flags")) {
            acc.add("flags", new JsonObject());
        }
        if (!gateway().has("alarm_mode")) {
            gateway().addProperty("alarm_mode", "OFF");
        }
        if (!settings().has("askForPlanning")) {
            settings().addProperty("askForPlanning", "TURN_ON");
        }
        long now = now();
        for (String list : List.of("alerts", "recordings", "logs")) {
            for (JsonElement e : home.getAsJsonArray(list)) {
                JsonObject o = e.getAsJsonObject();
                if (!o.has("timestamp")) {
                    long ago = o.has("hoursAgo") ? o.get("hoursAgo").getAsLong() : 1;
                    o.addProperty("timestamp", now - ago * 3600);
                }
                if (!o.has("date")) {
                    o.addProperty("date", dateOf(o.get("timestamp").getAsLong()));
                }
            }
        }
    }

    private JsonObject gateway() {
        return home.getAsJsonObject("gateway");
    }

    private JsonObject settings() {
        return home.getAsJsonObject("settings");
    }

    private JsonObject firstControllable() {
        for (JsonElement e : home.getAsJsonArray("sensors")) {
            JsonObject s = e.getAsJsonObject();
            if (s.has("automation")) {
                return s;
            }
        }
        return null;
    }

    private String cameraTitle(String mac) {
        for (JsonElement e : home.getAsJsonArray("cameras")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "mac").equalsIgnoreCase(mac)) {
                return str(c, "title");
            }
        }
        return mac;
    }

    private void addLog(String icon, String text) {
        JsonObject l = new JsonObject();
        l.addProperty("timestamp", now());
        l.addProperty("date", dateOf(now()));
        l.addProperty("icon", icon);
        l.addProperty("text", text);
        home.getAsJsonArray("logs").add(l);
    }

    private void changed(String type, String data) {
        BiConsumer<String, String> p = push;
        if (p != null) {
            try {
                p.accept(type, data);
            } catch (RuntimeException e) {
                ProxyServer.log("push failed: " + e.getClass().getSimpleName());
            }
        }
    }

    /** Decoded query and form values in order; the path segments when there are none. */
    static List<String> values(Http.Request r) {
        List<String> v = new ArrayList<>(r.params.values());
        if (v.isEmpty()) {
            for (String s : r.path.split("/")) {
                if (!s.isEmpty()) {
                    v.add(Http.decode(s));
                }
            }
            // only the trailing segments that look like values (numbers, e-mails, colours, words the
            // app formats) are kept; fixed path words would otherwise count as values
            List<String> kept = new ArrayList<>();
            for (int i = v.size() - 1; i >= 0; i--) {
                String s = v.get(i);
                if (s.matches("-?\\d+|#?[0-9A-Fa-f]{6}|.*@.*|on|off|custom|test|up|down|stop|increase|decrease|stopdimming"
                        + "|SMS|OUTCALL|MMS|UNKNOWN|\\d+:-?\\d+(,\\d+:-?\\d+)*")) {
                    kept.add(0, s);
                } else {
                    break;
                }
            }
            return kept;
        }
        return v;
    }

    private boolean hasRecoveryValue(List<String> v) {
        JsonObject acc = account();
        if (acc.has("recovery")) {
            for (JsonElement e : acc.getAsJsonArray("recovery")) {
                if (v.contains(str(e.getAsJsonObject(), "value"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Integer firstId(List<String> v, JsonArray list) {
        for (String s : v) {
            if (s.matches("\\d{1,9}") && byId(list, Integer.parseInt(s)) != null) {
                return Integer.parseInt(s);
            }
        }
        return null;
    }

    private static String first(List<String> v, String regex) {
        for (String s : v) {
            if (s.matches(regex)) {
                return s;
            }
        }
        return null;
    }

    private static String lastNumber(List<String> v, String after) {
        int i = v.indexOf(after);
        for (int j = v.size() - 1; j > i; j--) {
            if (v.get(j).matches("\\d+")) {
                return v.get(j);
            }
        }
        return null;
    }

    private static String firstText(List<String> v, String except) {
        for (String s : v) {
            if (!s.equals(except) && !s.matches("-?\\d+")) {
                return s;
            }
        }
        return null;
    }

    private static String valueAfter(List<String> v, String after) {
        int i = v.indexOf(after);
        return i >= 0 && i + 1 < v.size() ? v.get(i + 1) : null;
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsInt() == id) {
                return o;
            }
        }
        return null;
    }

    private static int nextId(JsonArray list, int base) {
        int max = base - 1;
        for (JsonElement e : list) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    private static List<JsonElement> sortedByTime(JsonArray list) {
        List<JsonElement> l = new ArrayList<>();
        list.forEach(l::add);
        l.sort((a, b) -> Long.compare(b.getAsJsonObject().get("timestamp").getAsLong(),
                a.getAsJsonObject().get("timestamp").getAsLong()));
        return l;
    }

    private static void attributes(StringBuilder x, JsonObject o) {
        if (o == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                x.append(' ').append(e.getKey()).append("=\"").append(Http.esc(e.getValue().getAsString())).append('"');
            }
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intOr(JsonObject o, String k, int d) {
        try {
            return o.has(k) ? o.get(k).getAsInt() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String dateOf(long seconds) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date(seconds * 1000));
    }

    private String token(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(abc.charAt(random.nextInt(abc.length())));
        }
        return sb.toString();
    }
}
