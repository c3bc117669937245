/*
 * Stands for: the network path to the XMPP push server. A SOCKS proxy (versions 5, 4 and 4a) on
 * 127.0.0.1, ephemeral port, that the JVM's plain sockets reach through socksProxyHost/Port. It
 * opens no outside connection: every tunnel goes to the XMPP stand-in (XmppServer). It reads the
 * client's stream header first, takes the XMPP domain from its "to" attribute (in memory only),
 * and hands the tunnel to the XMPP stand-in for that domain. A tunnel whose first bytes are not an
 * XMPP stream is closed.
 *
 * Note: smack 3.2.1's default ConnectionConfiguration opens its socket with Proxy.NO_PROXY after
 * resolving the host itself (DirectSocketFactory), which ignores socksProxyHost. The app reaches
 * this proxy only when its configuration's socket factory follows the JVM's proxy settings: one whose
 * createSocket(host, port) connects a new Socket() to an InetSocketAddress(host, port); a host name
 * that does not resolve here is handed to the proxy as a name.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SocksProxy {

    private static final Pattern TO = Pattern.compile("<stream:stream[^>]*\\sto=[\"']([^\"']+)[\"']");

    private final XmppServer xmpp;
    private ServerSocket server;
    private ExecutorService pool;
    private volatile boolean running;
    private final List<Socket> open = new CopyOnWriteArrayList<>();

    SocksProxy(XmppServer xmpp) {
        this.xmpp = xmpp;
    }

    int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-socks");
            t.setDaemon(true);
            return t;
        });
        running = true;
        pool.execute(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    pool.execute(() -> {
                        try {
                            handle(s);
                        } catch (IOException | RuntimeException e) {
                            ProxyServer.log("socks tunnel ended: " + e.getClass().getSimpleName());
                        } finally {
                            open.remove(s);
                            close(s);
                        }
                    });
                } catch (IOException e) {
                    if (!running) {
                        return;
                    }
                }
            }
        });
        return server.getLocalPort();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        running = false;
        close(server);
        for (Socket s : open) {
            close(s);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private void handle(Socket client) throws IOException {
        client.setSoTimeout(30_000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        int version = in.readUnsignedByte();
        if (version == 5) {
            int methods = in.readUnsignedByte();
            in.readFully(new byte[methods]);
            // This always answers method 0 (no authentication), whatever methods the client
            // offered. A SOCKS5 server per RFC 1928 picks one from the offered list and answers
            // 0xFF when none fits.
            out.write(new byte[] {5, 0});
            out.flush();
            // The request's version byte is read but not checked to be 5.
            in.readUnsignedByte(); // version
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte(); // reserved
            int atyp = in.readUnsignedByte();
            // An address type other than 1, 3 or 4 reads no address bytes and goes on. RFC 1928
            // answers reply 8 (address type not supported) instead.
            if (atyp == 1) {
                in.readFully(new byte[4]);
            } else if (atyp == 3) {
                in.readFully(new byte[in.readUnsignedByte()]);
            } else if (atyp == 4) {
                in.readFully(new byte[16]);
            }
            in.readUnsignedShort();
            if (cmd != 1) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                out.flush();
                return;
            }
            out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
            out.flush();
        } else if (version == 4) {
            int cmd = in.readUnsignedByte();
            in.readUnsignedShort();
            byte[] ip = new byte[4];
            in.readFully(ip);
            readNulTerminated(in); // user id
            if (ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] != 0) {
                readNulTerminated(in); // 4a host name
            }
            if (cmd != 1) {
                out.write(new byte[] {0, 91, 0, 0, 0, 0, 0, 0});
                out.flush();
                return;
            }
            out.write(new byte[] {0, 90, 0, 0, 127, 0, 0, 1});
            out.flush();
        } else {
            return;
        }
        // the client speaks first in XMPP: read its stream header
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        String domain = null;
        while (head.size() < 8192) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            head.write(b);
            if (b == '>') {
                Matcher m = TO.matcher(new String(head.toByteArray(), StandardCharsets.UTF_8));
                if (m.find()) {
                    domain = m.group(1);
                    break;
                }
            }
        }
        if (domain == null) {
            ProxyServer.log("socks: not an XMPP stream");
            return;
        }
        client.setSoTimeout(0);
        ProxyServer.log("socks: xmpp stream");
        xmpp.serve(new String(head.toByteArray(), StandardCharsets.UTF_8), domain, in, out);
    }

    private static String readNulTerminated(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.readUnsignedByte()) != 0) {
            b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }
}
