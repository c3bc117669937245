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

/** The proxy and TLS path from inside Robolectric, with the JDK's and okhttp's clients. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StubsSmokeTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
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
