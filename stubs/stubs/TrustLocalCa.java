/*
 * Stands for: the trust a device has in the servers' certificate authorities. A Robolectric plugin
 * (registered in src/test/resources/META-INF/services) that, before each test's Application is
 * created, makes sure the local CA exists (LocalCa) and points javax.net.ssl.trustStore at its trust
 * store. Robolectric creates the Application before any @Before method, and the JDK's and
 * Conscrypt's default TLS contexts read the trust store once per JVM, so setting it in
 * StandIns.start() alone would come too late for clients the app builds at its start.
 * It sets nothing else: the proxies are set by StandIns.start().
 */
package stubs;

import java.io.IOException;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class TrustLocalCa implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            apply();
        } catch (IOException e) {
            throw new IllegalStateException("local CA for the stand-ins", e);
        }
    }

    /** Points the JVM's trust store at the local CA (made on first use). */
    static void apply() throws IOException {
        LocalCa ca = LocalCa.get();
        // The JDK's default trust manager then uses this store alone instead of cacerts, so,
        // unlike a device's, public authorities stop being trusted.
        System.setProperty("javax.net.ssl.trustStore", ca.trustStoreFile().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", LocalCa.TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
