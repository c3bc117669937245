/*
 * Stands for: the network between the app and its servers. A local HTTP proxy on 127.0.0.1
 * (ephemeral port) that the app reaches only through the JVM settings http.proxyHost/Port and
 * https.proxyHost/Port. For https it answers CONNECT, presents a certificate for the host asked
 * for (LocalCa), and reads the requests inside the tunnel; plain requests come in absolute form.
 * Each request goes to the first stand-in that recognises it by what the app writes in plain
 * (paths literals, parameter and body shapes), else to the fallback stand-in, which answers from
 * its state. Nothing leaves 127.0.0.1: there is no upstream.
 *
 * The hosts and paths the app asks for are never printed nor written: the log (-Dstubs.log=true)
 * names only the stand-in and the plain label of what it recognised.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public final class ProxyServer {

    /** A stand-in server behind the proxy. */
    public interface StandIn {
        /** A short name for the log. */
        String name();

        /** The answer to a request it recognises, else null. */
        Http.Response serve(Http.Request request) throws IOException;
    }

    /** The stand-in that answers whatever no other stand-in recognised. */
    public interface Fallback extends StandIn {
        Http.Response serveAnyway(Http.Request request) throws IOException;
    }

    private final LocalCa ca;
    private final List<StandIn> standIns = new CopyOnWriteArrayList<>();
    private volatile Fallback fallback;
    private ServerSocket server;
    private ExecutorService pool;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    static final boolean LOG = Boolean.getBoolean("stubs.log");

    public ProxyServer(LocalCa ca) {
        this.ca = ca;
    }

    public ProxyServer add(StandIn standIn) {
        standIns.add(standIn);
        return this;
    }

    public ProxyServer fallback(Fallback f) {
        this.fallback = f;
        return this;
    }

    public synchronized int start() throws IOException {
        if (running) {
            return server.getLocalPort();
        }
        server = new ServerSocket(0, 100, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-proxy");
            t.setDaemon(true);
            return t;
        });
        running = true;
        pool.execute(this::acceptLoop);
        return server.getLocalPort();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                open.add(s);
                pool.execute(() -> {
                    try {
                        handle(s);
                    } catch (javax.net.ssl.SSLException e) {
                        // e.g. a client that does not trust the local CA
                        log("tls failed: " + e.getClass().getName());
                    } catch (IOException e) {
                        // mostly the client going away
                    } catch (RuntimeException | Error e) {
                        // the class only: a message could quote what the app sent
                        log("proxy error " + e.getClass().getName());
                    } finally {
                        open.remove(s);
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        socket.setSoTimeout(120_000);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        String line = Http.readLine(in);
        if (line == null) {
            return;
        }
        String[] parts = line.split(" ");
        if (parts.length < 3) {
            return;
        }
        if ("CONNECT".equalsIgnoreCase(parts[0])) {
            java.util.Map<String, String> ignored = new java.util.LinkedHashMap<>();
            Http.readHeaders(in, ignored);
            String authority = parts[1];
            int colon = authority.lastIndexOf(':');
            String host = colon > 0 ? authority.substring(0, colon) : authority;
            int port = colon > 0 ? Integer.parseInt(authority.substring(colon + 1)) : 443;
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            javax.net.ssl.SSLContext ctx = ca.contextFor(host);
            // The 200 answer is given without reaching any server, and the TLS handshake that
            // follows ends at this proxy with its own certificate for the host; through a real
            // proxy a CONNECT tunnel only relays bytes, and the app's TLS session would end at the
            // real server.
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
            tls.setUseClientMode(false);
            tls.startHandshake();
            serveLoop(new BufferedInputStream(tls.getInputStream()), new BufferedOutputStream(tls.getOutputStream()),
                    null, true, host, port);
            return;
        }
        serveLoop(in, out, line, false, null, 80);
    }

    /** Reads requests until the connection closes; {@code first} is an already read request line. */
    private void serveLoop(InputStream in, OutputStream out, String first, boolean secure, String host, int port)
            throws IOException {
        String line = first;
        while (true) {
            if (line == null) {
                try {
                    line = Http.readLine(in);
                } catch (SocketException e) {
                    return;
                }
                if (line == null) {
                    return;
                }
                if (line.isEmpty()) {
                    line = null;
                    continue;
                }
            }
            String[] parts = line.split(" ");
            line = null;
            if (parts.length < 3) {
                return;
            }
            Http.Request req = new Http.Request();
            req.method = parts[0].toUpperCase(Locale.ROOT);
            req.secure = secure;
            req.host = host;
            req.port = port;
            String target = parts[1];
            Http.readHeaders(in, req.headers);
            if (target.startsWith("http://") || target.startsWith("https://")) {
                // absolute form, through the proxy
                boolean tls = target.startsWith("https://");
                String rest = target.substring(tls ? 8 : 7);
                int slash = rest.indexOf('/');
                String authority = slash < 0 ? rest : rest.substring(0, slash);
                target = slash < 0 ? "/" : rest.substring(slash);
                int colon = authority.lastIndexOf(':');
                req.host = colon > 0 && !authority.endsWith("]") ? authority.substring(0, colon) : authority;
                req.port = colon > 0 && !authority.endsWith("]") ? Integer.parseInt(authority.substring(colon + 1))
                        : (tls ? 443 : 80);
                req.secure = req.secure || tls;
            } else if (req.host == null) {
                String h = req.header("host");
                if (h != null) {
                    int colon = h.lastIndexOf(':');
                    req.host = colon > 0 ? h.substring(0, colon) : h;
                    req.port = colon > 0 ? Integer.parseInt(h.substring(colon + 1)) : 80;
                }
            }
            int q = target.indexOf('?');
            req.path = q < 0 ? target : target.substring(0, q);
            req.query = q < 0 ? "" : target.substring(q + 1);
            int hash = req.query.indexOf('#');
            if (hash >= 0) {
                req.query = req.query.substring(0, hash);
            }
            String expect = req.header("expect");
            if (expect != null && expect.equalsIgnoreCase("100-continue")) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            req.body = Http.readBody(in, req.headers);
            req.parseParams();
            Http.Response resp = dispatch(req);
            String conn = req.header("connection");
            boolean keepAlive = !(conn != null && conn.equalsIgnoreCase("close")) && !"HTTP/1.0".equals(parts[2]);
            Http.write(out, resp, "HEAD".equals(req.method), keepAlive);
            if (!keepAlive) {
                return;
            }
        }
    }

    Http.Response dispatch(Http.Request req) {
        try {
            for (StandIn s : standIns) {
                Http.Response r = s.serve(req);
                if (r != null) {
                    return r;
                }
            }
            if (fallback != null) {
                return fallback.serveAnyway(req);
            }
            return Http.Response.status(404, "Not Found");
        } catch (Exception e) {
            log("stand-in failed: " + e.getClass().getName());
            return Http.Response.status(500, "Stand-in Error");
        }
    }

    static void log(String what) {
        if (LOG) {
            System.err.println("[stubs] " + what);
        }
    }
}
