package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The proxy and TLS path from inside Robolectric, with the JDK's and okhttp's clients (Robolectric
 * puts Conscrypt first; its trust manager takes the CAs of javax.net.ssl.trustStore), and the SOCKS
 * path to the XMPP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StubsSmokeTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // set by TrustLocalCa before the Application was created
        assertEquals(LocalCa.get().trustStoreFile().getPath(), System.getProperty("javax.net.ssl.trustStore"));
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    @Test
    public void httpsThroughTheProxyWithHttpUrlConnection() throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(
                "https://content.example/ANDROID_FILES/com.example.app/splash/splash.json").openConnection();
        assertEquals(200, c.getResponseCode());
        // the chain the client verified ends at the local CA, trusted through javax.net.ssl.trustStore
        X509Certificate leaf = (X509Certificate) c.getServerCertificates()[0];
        X509Certificate ca = LocalCa.get().caCertificate();
        assertEquals(ca.getSubjectX500Principal(), leaf.getIssuerX500Principal());
        leaf.verify(ca.getPublicKey());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
        assertTrue(Arrays.asList(tm.getAcceptedIssuers()).contains(ca));
        String body = read(c.getInputStream());
        assertTrue(body, body.contains("\"splashIds\""));
        assertEquals(1, standIns.content().splashHits.get());
    }

    @Test
    public void httpsThroughTheProxyWithOkHttp() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().build();
        String json = "{\"ts\":\"20260101000000Z\",\"device\":{\"id\":\"d1\"},\"os\":{\"name\":\"android\"},"
                + "\"application\":{\"id\":\"app\",\"versionName\":\"1.0\"},\"network\":{}}";
        Request req = new Request.Builder().url("https://service.example/anything")
                .header("Authorization", "Basic eA==")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response resp = client.newCall(req).execute()) {
            assertEquals(200, resp.code());
            String body = resp.body().string();
            assertTrue(body, body.contains("\"action\":{\"action\":\"OK\""));
            assertEquals("h2 or http/1.1", true, resp.protocol().toString().startsWith("http/1.1"));
        }
        Request tutorial = new Request.Builder()
                .url("http://content.example/ANDROID_FILES/com.example.app/tutorial/1.0/fr/tutorial.json").build();
        try (Response resp = client.newCall(tutorial).execute()) {
            assertEquals(200, resp.code());
            assertTrue(resp.body().string().contains("mobileEntries"));
        }
        assertEquals(1, standIns.appManager().initAppHits.get());

        // the same request with a client that trusts no CA fails: the handshake is really verified
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        empty.load(null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(empty);
        X509TrustManager none = (X509TrustManager) tmf.getTrustManagers()[0];
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, new javax.net.ssl.TrustManager[] {none}, null);
        OkHttpClient distrusting = client.newBuilder().sslSocketFactory(tls.getSocketFactory(), none).build();
        try (Response ignored = distrusting.newCall(req).execute()) {
            throw new AssertionError("a client without the local CA was answered");
        } catch (javax.net.ssl.SSLException expected) {
            // refused as it should be
        }
    }

    @Test
    public void xmppThroughTheSocksProxyGetsPushes() throws Exception {
        // smack 3.2.1's own socket factory ignores socksProxyHost; this one follows it and leaves the
        // host unresolved, so only the SOCKS stand-in sees the name (no DNS look-up)
        org.jivesoftware.smack.ConnectionConfiguration config =
                new org.jivesoftware.smack.ConnectionConfiguration("push.example", 5222);
        config.setSocketFactory(new javax.net.SocketFactory() {
            @Override
            public java.net.Socket createSocket(String host, int port) throws java.io.IOException {
                java.net.Socket socket = new java.net.Socket();
                socket.connect(java.net.InetSocketAddress.createUnresolved(host, port));
                return socket;
            }

            @Override
            public java.net.Socket createSocket(String h, int p, java.net.InetAddress a, int lp) {
                throw new UnsupportedOperationException();
            }

            @Override
            public java.net.Socket createSocket(java.net.InetAddress a, int p) {
                throw new UnsupportedOperationException();
            }

            @Override
            public java.net.Socket createSocket(java.net.InetAddress a, int p, java.net.InetAddress la, int lp) {
                throw new UnsupportedOperationException();
            }
        });
        org.jivesoftware.smack.XMPPConnection connection = new org.jivesoftware.smack.XMPPConnection(config);
        java.util.concurrent.BlockingQueue<String> pushed = new java.util.concurrent.LinkedBlockingQueue<>();
        connection.connect();
        connection.addPacketListener(p -> pushed.add(((org.jivesoftware.smack.packet.Message) p).getSubject() + " "
                        + ((org.jivesoftware.smack.packet.Message) p).getBody()),
                new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
        Thread.sleep(200);
        String token = standIns.gateway().account().get("token").getAsString();
        connection.login(standIns.gateway().account().get("xid").getAsString(), XmppServer.md5Upper(token), "device");
        assertTrue(connection.isAuthenticated());
        standIns.gateway().setAlarmMode("ON");
        assertEquals("update_alarmmode ON", pushed.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        connection.disconnect();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
