/*
 * Stands for: the whole outside world of the app, started in the JVM of a test or of the app
 * runner. start() brings up, on 127.0.0.1 and ephemeral ports, the proxy (ProxyServer, with the
 * local CA of LocalCa for https) and behind it the stand-ins: app-manager service
 * (AppManagerServer), content server (ContentServer), sign-in page (SignInPage), home gateway's
 * web service (GatewayServer, the fallback), and the XMPP push server (XmppServer) behind a SOCKS
 * proxy (SocksProxy). It then points the JVM at them:
 *   http.proxyHost/http.proxyPort, https.proxyHost/https.proxyPort  -> the proxy
 *   http.nonProxyHosts = "" (so nothing bypasses the proxy)
 *   socksProxyHost/socksProxyPort                                   -> the SOCKS proxy (XMPP)
 *   javax.net.ssl.trustStore/trustStorePassword/trustStoreType      -> target/stubs-tls/truststore.p12
 * stop() stops them and restores the properties as they were.
 *
 * Start them before the JVM's first TLS connection: the JDK and Conscrypt read the trust store once.
 * The CA stays the same from run to run (LocalCa keeps it under target/stubs-tls), so a JVM that
 * started them once keeps trusting them after stop() and start().
 * smack 3.2.1 reaches the SOCKS proxy only with a socket factory that follows the JVM's proxy
 * settings (see SocksProxy); its own default opens sockets with Proxy.NO_PROXY and resolves the host
 * itself.
 *
 * The home is read from the JSON file given to start(File), else from -Dstubs.home, else from
 * stubs/home.json.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class StandIns {

    private static StandIns running;

    private final ProxyServer proxy;
    private final AppManagerServer appManager = new AppManagerServer();
    private final ContentServer content = new ContentServer();
    private final GatewayServer gateway;
    private final SignInPage signIn;
    private final XmppServer xmpp;
    private final SocksProxy socks;
    private final Map<String, String> savedProperties = new LinkedHashMap<>();
    private final LocalCa ca;

    private StandIns(JsonObject home) throws IOException {
        ca = LocalCa.get();
        proxy = new ProxyServer(ca);
        appManager.configure(home.getAsJsonObject("appManager"));
        content.configure(home.getAsJsonObject("content"));
        gateway = new GatewayServer(home);
        signIn = new SignInPage(gateway);
        proxy.add(appManager).add(content).add(signIn).add(gateway).fallback(gateway);
        xmpp = new XmppServer(gateway);
        socks = new SocksProxy(xmpp);
        gateway.onChange(xmpp::push);
    }

    /** Starts every stand-in with the default home; returns the running set. */
    public static synchronized StandIns start() throws IOException {
        String p = System.getProperty("stubs.home");
        return start(p != null ? new File(p) : defaultHomeFile());
    }

    /** Starts every stand-in with the home read from {@code homeJson}. */
    public static synchronized StandIns start(File homeJson) throws IOException {
        if (running != null) {
            running.stopAll();
        }
        JsonObject home;
        try (Reader r = Files.newBufferedReader(homeJson.toPath(), StandardCharsets.UTF_8)) {
            home = JsonParser.parseReader(r).getAsJsonObject();
        }
        StandIns s = new StandIns(home);
        s.startAll();
        running = s;
        return s;
    }

    /** Stops what start() started and restores the JVM properties. */
    public static synchronized void stop() {
        if (running != null) {
            running.stopAll();
            running = null;
        }
    }

    public static synchronized StandIns current() {
        return running;
    }

    static File defaultHomeFile() {
        File f = new File("stubs/home.json");
        if (!f.isFile()) {
            f = new File(System.getProperty("user.dir"), "stubs/home.json");
        }
        return f;
    }

    private void startAll() throws IOException {
        int port = proxy.start();
        String p = String.valueOf(port);
        set("http.proxyHost", "127.0.0.1");
        set("http.proxyPort", p);
        set("https.proxyHost", "127.0.0.1");
        set("https.proxyPort", p);
        // no host bypasses the proxy (the JDK default skips localhost only)
        set("http.nonProxyHosts", "");
        String socksPort = String.valueOf(socks.start());
        set("socksProxyHost", "127.0.0.1");
        set("socksProxyPort", socksPort);
        set("javax.net.ssl.trustStore", ca.trustStoreFile().getPath());
        set("javax.net.ssl.trustStorePassword", LocalCa.TRUST_PASSWORD);
        set("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void stopAll() {
        proxy.stop();
        socks.stop();
        xmpp.stop();
        for (Map.Entry<String, String> e : savedProperties.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        savedProperties.clear();
    }

    private void set(String key, String value) {
        if (!savedProperties.containsKey(key)) {
            savedProperties.put(key, System.getProperty(key));
        }
        System.setProperty(key, value);
    }

    public int proxyPort() {
        return proxy.port();
    }

    public AppManagerServer appManager() {
        return appManager;
    }

    public ContentServer content() {
        return content;
    }

    public GatewayServer gateway() {
        return gateway;
    }

    public SignInPage signIn() {
        return signIn;
    }

    public XmppServer xmpp() {
        return xmpp;
    }

    public int socksPort() {
        return socks.port();
    }

    public File trustStore() {
        return ca.trustStoreFile();
    }
}
