/*
 * Stands for: the XMPP push server the app keeps a session with (command/XmppSessionManager,
 * PushMessageHandler; smack 3.2.1). A plain stand-in that serves the streams the SOCKS stand-in
 * (SocksProxy) hands it: stream features, SASL PLAIN, resource binding, session, roster and other
 * IQs answered empty, and pushed messages.
 *
 * Why not Apache Vysper 0.7 (served, tried): with smack 3.2.1 it works over a direct TCP socket
 * (STARTTLS, SASL PLAIN, binding, delivery), but it offers SASL only after STARTTLS, and smack 3.2.1
 * cannot start TLS on a socket that went through a SOCKS proxy to a host it could not resolve
 * (XMPPConnection.proceedTLSReceived reads socket.getInetAddress(), which is null there). This
 * stand-in therefore offers no STARTTLS; smack's default security mode (enabled) goes on without.
 *
 * The account: the user is the gateway home's "xid"; the password the app sends is the upper-case
 * hex MD5 of its stored password, which is the account's password or its sign-in token, so both
 * are accepted. push(type, data) sends every signed-in session a <message> whose subject is the type
 * (update_alertlist, update_alarmmode, ...) and whose body is the data, which is what the app reads
 * (Message.getSubject(), getBody()); the gateway stand-in calls it when its home changes. The XMPP
 * domain is the one the client names in its stream header, kept in memory only.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XmppServer {

    private static final Pattern ATTR = Pattern.compile("\\s([\\w:-]+)=(?:\"([^\"]*)\"|'([^']*)')");

    private final GatewayServer gateway;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    public final AtomicInteger logins = new AtomicInteger();
    public final AtomicInteger failedLogins = new AtomicInteger();
    public final AtomicInteger pushes = new AtomicInteger();

    XmppServer(GatewayServer gateway) {
        this.gateway = gateway;
    }

    /** One client stream. */
    private final class Session {
        final OutputStream out;
        String domain;
        String jid;
        String bareUser;
        boolean authenticated;

        Session(OutputStream out) {
            this.out = out;
        }

        synchronized void send(String xml) throws IOException {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Number of sessions signed in and bound. */
    public int sessions() {
        int n = 0;
        for (Session s : sessions) {
            n += s.jid != null ? 1 : 0;
        }
        return n;
    }

    /** Sends (type, data) to every signed-in session. */
    public void push(String type, String data) {
        for (Session s : sessions) {
            if (s.jid == null) {
                continue;
            }
            try {
                s.send("<message to=\"" + Http.esc(s.jid) + "\" from=\"" + Http.esc(s.domain) + "\" id=\"push"
                        + ids.incrementAndGet() + "\" type=\"normal\"><subject>" + Http.esc(type) + "</subject><body>"
                        + Http.esc(data == null ? "" : data) + "</body></message>");
                pushes.incrementAndGet();
                ProxyServer.log("xmpp push " + type);
            } catch (IOException e) {
                sessions.remove(s);
            }
        }
    }

    /** Cuts every session's connection without closing its stream, as a network loss would. */
    public void dropConnections() {
        for (Session s : sessions) {
            try {
                s.out.close();
            } catch (IOException ignored) {
            }
        }
        sessions.clear();
    }

    void stop() {
        for (Session s : sessions) {
            try {
                s.send("</stream:stream>");
                s.out.close();
            } catch (IOException ignored) {
            }
        }
        sessions.clear();
    }

    /**
     * Serves one stream until it ends; {@code header} is the client's stream header, already read,
     * and {@code domain} its "to".
     */
    void serve(String header, String domain, InputStream in, OutputStream out) throws IOException {
        Session s = new Session(out);
        s.domain = domain;
        sessions.add(s);
        try {
            openStream(s);
            XmlReader reader = new XmlReader(in);
            String element;
            while ((element = reader.next()) != null) {
                if (element.startsWith("<stream:stream")) {
                    openStream(s);
                } else if (element.startsWith("</stream:stream")) {
                    s.send("</stream:stream>");
                    return;
                } else if (element.startsWith("<auth")) {
                    auth(s, element);
                } else if (element.startsWith("<iq")) {
                    iq(s, element);
                }
                // presence and messages from the client are taken and dropped
            }
        } finally {
            sessions.remove(s);
        }
    }

    private void openStream(Session s) throws IOException {
        StringBuilder x = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns=\"jabber:client\""
                + " xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"s" + ids.incrementAndGet() + "\" from=\""
                + Http.esc(s.domain) + "\" version=\"1.0\"><stream:features>");
        if (!s.authenticated) {
            x.append("<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism></mechanisms>");
        } else {
            x.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>"
                    + "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
        }
        s.send(x.append("</stream:features>").toString());
    }

    private void auth(Session s, String element) throws IOException {
        String mechanism = attr(element, "mechanism");
        String user = null;
        String password = null;
        if ("PLAIN".equals(mechanism)) {
            try {
                String decoded = new String(Base64.getDecoder().decode(text(element).trim()), StandardCharsets.UTF_8);
                String[] parts = decoded.split("\u0000", -1);
                if (parts.length >= 2) {
                    user = parts[parts.length - 2];
                    password = parts[parts.length - 1];
                }
            } catch (IllegalArgumentException ignored) {
                // not base64: refused below
            }
        }
        if (user != null && user.contains("@")) {
            user = user.substring(0, user.indexOf('@'));
        }
        if (user != null && verify(user, password)) {
            s.authenticated = true;
            logins.incrementAndGet();
            ProxyServer.log("xmpp login");
            s.bareUser = user;
            s.send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
        } else {
            failedLogins.incrementAndGet();
            ProxyServer.log("xmpp login refused");
            s.send("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
        }
    }

    private void iq(Session s, String element) throws IOException {
        String id = attr(element, "id");
        String type = attr(element, "type");
        String idAttr = id == null ? "" : " id=\"" + Http.esc(id) + "\"";
        if (!s.authenticated) {
            s.send("<iq type=\"error\"" + idAttr + "><error type=\"auth\"><not-authorized"
                    + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
            return;
        }
        if (element.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
            String resource = inner(element, "resource");
            if (resource == null || resource.isEmpty()) {
                resource = "r" + ids.incrementAndGet();
            }
            s.jid = s.bareUser + "@" + s.domain + "/" + resource;
            s.send("<iq type=\"result\"" + idAttr + "><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>"
                    + Http.esc(s.jid) + "</jid></bind></iq>");
            return;
        }
        if (element.contains("jabber:iq:roster") && "get".equals(type)) {
            s.send("<iq type=\"result\"" + idAttr + " to=\"" + Http.esc(s.jid == null ? "" : s.jid)
                    + "\"><query xmlns=\"jabber:iq:roster\"/></iq>");
            return;
        }
        if ("get".equals(type) || "set".equals(type)) {
            // session, ping, disco and the rest: an empty result
            s.send("<iq type=\"result\"" + idAttr + "/>");
        }
    }

    private boolean verify(String user, String password) {
        com.google.gson.JsonObject acc = gateway.account();
        if (password == null || !user.equals(acc.get("xid").getAsString())) {
            return false;
        }
        for (String k : new String[] {"password", "token"}) {
            String v = acc.get(k).getAsString();
            if (!v.isEmpty() && (password.equals(v) || password.equals(md5Upper(v)))) {
                return true;
            }
        }
        return false;
    }

    static String md5Upper(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String attr(String element, String name) {
        int end = element.indexOf('>');
        Matcher m = ATTR.matcher(end < 0 ? element : element.substring(0, end));
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return m.group(2) != null ? m.group(2) : m.group(3);
            }
        }
        return null;
    }

    private static String text(String element) {
        int start = element.indexOf('>');
        int end = element.lastIndexOf("</");
        return start < 0 || end < start ? "" : element.substring(start + 1, end);
    }

    private static String inner(String element, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(element);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Splits a client's XML stream into its top-level pieces: stream headers, stream ends and whole
     * stanzas (depth 1 inside the stream). Whitespace keep-alives are skipped.
     */
    static final class XmlReader {
        private final InputStream in;

        XmlReader(InputStream in) {
            this.in = in;
        }

        String next() throws IOException {
            StringBuilder element = new StringBuilder();
            int depth = 0;
            while (true) {
                int c = in.read();
                if (c < 0) {
                    return null;
                }
                if (element.length() == 0 && c != '<') {
                    continue;
                }
                element.append((char) c);
                if (c != '<') {
                    continue;
                }
                // a tag: read it whole, minding quoted attribute values
                StringBuilder tag = new StringBuilder("<");
                char quote = 0;
                while (true) {
                    int d = in.read();
                    if (d < 0) {
                        return null;
                    }
                    tag.append((char) d);
                    if (quote != 0) {
                        if (d == quote) {
                            quote = 0;
                        }
                    } else if (d == '"' || d == '\'') {
                        quote = (char) d;
                    } else if (d == '>') {
                        break;
                    }
                }
                element.setLength(element.length() - 1);
                String t = tag.toString();
                element.append(t);
                if (t.startsWith("<?")) {
                    element.setLength(element.length() - t.length());
                    continue;
                }
                if (t.startsWith("<stream:stream") || t.startsWith("</stream:stream")) {
                    return t;
                }
                if (t.startsWith("</")) {
                    depth--;
                } else if (!t.endsWith("/>")) {
                    depth++;
                }
                if (depth <= 0) {
                    return new String(element.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
        }
    }
}
