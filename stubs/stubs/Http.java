/*
 * Stands for: nothing on its own. The small HTTP/1.1 reader and writer that the stand-in proxy
 * (ProxyServer) uses for plain requests and for the requests inside a CONNECT tunnel, plus the
 * request and response values the stand-ins see.
 *
 * A Request keeps the host it was sent to only so that a stand-in can answer it; the stand-ins
 * never print it nor write it anywhere.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Http {

    private Http() {
    }

    /** One request as a stand-in sees it. */
    public static final class Request {
        public String method;
        /** true when it came through a CONNECT tunnel (https). */
        public boolean secure;
        /** host and port asked for; kept in memory only, never printed or written. */
        String host;
        int port;
        /** the path without the query, as sent (percent-encoded). */
        public String path = "/";
        /** the raw query, "" when none. */
        public String query = "";
        /** header names in lower case; the last value wins. */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        /** query parameters, then form-body parameters, decoded. */
        public final Map<String, String> params = new LinkedHashMap<>();

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String param(String name) {
            return params.get(name);
        }

        public boolean isGet() {
            return "GET".equals(method) || "HEAD".equals(method);
        }

        public boolean isPost() {
            return "POST".equals(method) || "PUT".equals(method);
        }

        /** the last segment of the path ("" for "/"). */
        public String lastSegment() {
            String p = path;
            while (p.endsWith("/") && p.length() > 1) {
                p = p.substring(0, p.length() - 1);
            }
            return p.substring(p.lastIndexOf('/') + 1);
        }

        /** scheme://host[:port] of this request, to build links back to the same server. */
        String origin() {
            String scheme = secure ? "https" : "http";
            boolean defaultPort = port <= 0 || (secure && port == 443) || (!secure && port == 80);
            return scheme + "://" + host + (defaultPort ? "" : ":" + port);
        }

        void parseParams() {
            addParams(query);
            String type = header("content-type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                addParams(bodyText());
            }
        }

        private void addParams(String encoded) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(k), decode(v));
            }
        }
    }

    /** One answer. */
    public static final class Response {
        public int status = 200;
        public String reason = "OK";
        public final List<String[]> headers = new ArrayList<>();
        public byte[] body = new byte[0];

        public Response header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        public static Response of(int status, String reason, String contentType, byte[] body) {
            Response r = new Response();
            r.status = status;
            r.reason = reason;
            r.body = body;
            if (contentType != null) {
                r.header("Content-Type", contentType);
            }
            return r;
        }

        public static Response text(String contentType, String body) {
            return of(200, "OK", contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public static Response xml(String body) {
            return text("text/xml; charset=utf-8", body);
        }

        public static Response json(String body) {
            return text("application/json; charset=utf-8", body);
        }

        public static Response bytes(String contentType, byte[] body) {
            return of(200, "OK", contentType, body);
        }

        public static Response redirect(String location) {
            Response r = of(302, "Found", "text/html", new byte[0]);
            return r.header("Location", location);
        }

        public static Response status(int status, String reason) {
            return of(status, reason, "text/plain", reason.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Reads one line ending in CRLF or LF; null at end of stream before any byte. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        boolean any = false;
        while ((c = in.read()) != -1) {
            any = true;
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
            // A line over 65536 bytes fails the whole read instead of being cut short.
            if (line.size() > 65536) {
                throw new IOException("line too long");
            }
        }
        if (!any) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Reads the header block into the request; returns false at end of stream. */
    static void readHeaders(InputStream in, Map<String, String> headers) throws IOException {
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
    }

    static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    break;
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers ignored
                    }
                    break;
                }
                out.write(readFully(in, size));
                readLine(in);
            }
            return out.toByteArray();
        }
        String cl = headers.get("content-length");
        if (cl != null) {
            // A body with neither chunked encoding nor Content-Length is read as empty, not until
            // the stream closes.
            return readFully(in, Integer.parseInt(cl.trim()));
        }
        return new byte[0];
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("truncated body");
            }
            off += r;
        }
        return b;
    }

    static void write(OutputStream out, Response r, boolean head, boolean keepAlive) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(r.status).append(' ').append(r.reason).append("\r\n");
        boolean hasType = false;
        for (String[] h : r.headers) {
            // Content-Length and Connection set on a Response are dropped. The length is always
            // that of the body, and keepAlive alone decides Connection.
            if (h[0].equalsIgnoreCase("Content-Length") || h[0].equalsIgnoreCase("Connection")) {
                continue;
            }
            hasType |= h[0].equalsIgnoreCase("Content-Type");
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        if (!hasType) {
            sb.append("Content-Type: application/octet-stream\r\n");
        }
        sb.append("Content-Length: ").append(r.body.length).append("\r\n");
        sb.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        // A HEAD answer still advertises the full body length but sends no body.
        if (!head) {
            out.write(r.body);
        }
        out.flush();
    }

    /** Escapes text for XML content and attribute values. */
    public static String esc(Object o) {
        String s = o == null ? "" : String.valueOf(o);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
