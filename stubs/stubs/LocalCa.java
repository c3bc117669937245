/*
 * Stands for: the public certificate authorities that sign the real servers' certificates. A local
 * CA made at run time with the JDK's keytool; the stand-in proxy presents, for each host a CONNECT
 * asks for, a certificate with that host as its subject alternative name, issued by keytool
 * -gencert with this CA. The app's JVM trusts the CA through javax.net.ssl.trustStore (a trust
 * store file written under target/).
 *
 * Files under the directory (target/stubs-tls unless -Dstubs.tls.dir): ca.p12 (the CA key),
 * leaf.p12 (the one key pair every host certificate certifies, its subject names no host),
 * truststore.p12 (the CA certificate only). Host certificates are made through stdin/stdout and
 * kept in memory only, so no host name reaches a file. The files are made once and reused by later
 * runs, so a JVM that already trusts the CA keeps trusting it.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalCa {

    private static final char[] PASS = "stand-in-ca".toCharArray();
    public static final String TRUST_PASSWORD = "changeit";

    private final File dir;
    private final File caStore;
    private final File leafStore;
    private final File trustStore;
    private X509Certificate caCert;
    private PrivateKey leafKey;
    private byte[] leafCsr;
    /** A private copy of ca.p12 for -gencert, so a clean of target/ during the run does no harm. */
    private File caCopy;
    private final Map<String, SSLContext> contexts = new ConcurrentHashMap<>();

    private static LocalCa instance;

    /** One CA per JVM (and, through the files, per working tree). */
    public static synchronized LocalCa get() throws IOException {
        if (instance == null) {
            String d = System.getProperty("stubs.tls.dir");
            instance = new LocalCa(new File(d != null ? d : "target/stubs-tls").getAbsoluteFile());
        }
        return instance;
    }

    private LocalCa(File dir) throws IOException {
        this.dir = dir;
        this.caStore = new File(dir, "ca.p12");
        this.leafStore = new File(dir, "leaf.p12");
        this.trustStore = new File(dir, "truststore.p12");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        // Several JVMs may start at once in the same tree: one makes the files, the others wait.
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, ".lock"), "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            if (!load()) {
                create();
                if (!load()) {
                    throw new IOException("local CA unusable in " + dir);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The trust store file, written again from memory if it went away (e.g. a clean of target/). */
    public File trustStoreFile() {
        if (!trustStore.isFile() && caCert != null) {
            try {
                trustStore.getParentFile().mkdirs();
                writeTrustStore(caCert);
            } catch (Exception e) {
                // left missing: TLS to the stand-ins will say so
            }
        }
        return trustStore;
    }

    private void writeTrustStore(X509Certificate ca) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in-ca", ca);
        File tmp = new File(dir, "truststore.p12.tmp" + ProcessHandle.current().pid());
        try (OutputStream out = new FileOutputStream(tmp)) {
            trust.store(out, TRUST_PASSWORD.toCharArray());
        }
        if (!tmp.renameTo(trustStore)) {
            tmp.delete();
            throw new IOException("cannot write trust store");
        }
    }

    public X509Certificate caCertificate() {
        return caCert;
    }

    private boolean load() {
        if (!caStore.isFile() || !leafStore.isFile() || !trustStore.isFile()) {
            return false;
        }
        try {
            KeyStore ca = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(caStore)) {
                ca.load(in, PASS);
            }
            caCert = (X509Certificate) ca.getCertificate("ca");
            KeyStore leaf = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(leafStore)) {
                leaf.load(in, PASS);
            }
            leafKey = (PrivateKey) leaf.getKey("leaf", PASS);
            caCert.checkValidity(new java.util.Date(System.currentTimeMillis() + 86_400_000L));
            caCopy = File.createTempFile("stand-in-ca", ".p12");
            caCopy.deleteOnExit();
            java.nio.file.Files.copy(caStore.toPath(), caCopy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            leafCsr = keytool(null, "-certreq", "-alias", "leaf", "-keystore", leafStore.getPath(),
                    "-storetype", "PKCS12", "-storepass", new String(PASS));
            return caCert != null && leafKey != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void create() throws Exception {
        caStore.delete();
        leafStore.delete();
        trustStore.delete();
        keytool(null, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Stand-in Local CA, O=stubs", "-ext", "bc:c=ca:true", "-ext", "ku:c=keyCertSign,cRLSign",
                "-startdate", "-1d", "-keystore", caStore.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASS), "-keypass", new String(PASS));
        keytool(null, "-genkeypair", "-alias", "leaf", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in, O=stubs", "-keystore", leafStore.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASS), "-keypass", new String(PASS));
        byte[] caPem = keytool(null, "-exportcert", "-rfc", "-alias", "ca", "-keystore", caStore.getPath(),
                "-storetype", "PKCS12", "-storepass", new String(PASS));
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(caPem));
        writeTrustStore(ca);
    }

    /** The server-side TLS context for one host: a certificate with its SAN, made once. */
    public SSLContext contextFor(String host) throws IOException {
        SSLContext ctx = contexts.get(host);
        if (ctx != null) {
            return ctx;
        }
        synchronized (this) {
            ctx = contexts.get(host);
            if (ctx != null) {
                return ctx;
            }
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(keyStoreFor(host), PASS);
                ctx = SSLContext.getInstance("TLS", serverProvider());
                ctx.init(kmf.getKeyManagers(), null, null);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
            contexts.put(host, ctx);
            return ctx;
        }
    }

    /** The host's key and certificate chain as a PKCS12 file in memory, for servers that read one. */
    public byte[] pkcs12For(String host, char[] password) throws IOException {
        try {
            KeyStore ks = keyStoreFor(host);
            KeyStore out = KeyStore.getInstance("PKCS12");
            out.load(null, null);
            out.setKeyEntry("host", ks.getKey("host", PASS), password, ks.getCertificateChain("host"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.store(bytes, password);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private final Map<String, KeyStore> keyStores = new ConcurrentHashMap<>();

    /** An in-memory key store with the leaf key and a chain [certificate for host, CA]. */
    private synchronized KeyStore keyStoreFor(String host) throws IOException {
        KeyStore ks = keyStores.get(host);
        if (ks != null) {
            return ks;
        }
        boolean ip = host.matches("[0-9.]+") || host.contains(":");
        String san = (ip ? "ip:" : "dns:") + host;
        // Any host name asked for gets a certificate at once, with no check that the name exists
        // or is controlled by anyone, unlike a public certificate authority, which must validate
        // control of a domain before it issues a certificate for it.
        byte[] pem = keytool(leafCsr, "-gencert", "-rfc", "-alias", "ca", "-keystore", caCopy.getPath(),
                "-storetype", "PKCS12", "-storepass", new String(PASS), "-validity", "365", "-startdate", "-1d",
                "-ext", "SAN=" + san, "-ext", "eku=serverAuth", "-ext", "ku=digitalSignature,keyEncipherment");
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<Certificate> chain = new ArrayList<>(cf.generateCertificates(new ByteArrayInputStream(pem)));
            if (chain.isEmpty()) {
                throw new IOException("keytool -gencert gave no certificate");
            }
            chain = new ArrayList<>(chain.subList(0, 1));
            chain.add(caCert);
            ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("host", leafKey, PASS, chain.toArray(new Certificate[0]));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        keyStores.put(host, ks);
        return ks;
    }

    /**
     * The provider for the server side. Robolectric puts Conscrypt first; the JDK's SunJSSE cannot
     * then initialise its named groups (it asks the first provider for EC parameters of curves
     * Conscrypt does not know), so with Conscrypt first the server side uses Conscrypt too.
     */
    private static java.security.Provider serverProvider() {
        java.security.Provider[] providers = java.security.Security.getProviders();
        if (providers.length > 0 && providers[0].getName().equals("Conscrypt")) {
            return providers[0];
        }
        return java.security.Security.getProvider("SunJSSE");
    }

    static String keytoolPath() {
        String home = System.getenv("JAVA_HOME");
        File kt = home == null ? null : new File(home, "bin/keytool");
        if (kt == null || !kt.canExecute()) {
            kt = new File(System.getProperty("java.home"), "bin/keytool");
        }
        return kt.getPath();
    }

    /** Runs keytool; stdin from {@code input}, returns stdout. Arguments are never printed. */
    private static byte[] keytool(byte[] input, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(keytoolPath());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(false);
        Process p = pb.start();
        try (OutputStream out = p.getOutputStream()) {
            if (input != null) {
                out.write(input);
            }
        }
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(p.getErrorStream(), stderr));
        errReader.start();
        copy(p.getInputStream(), stdout);
        try {
            int rc = p.waitFor();
            errReader.join();
            if (rc != 0) {
                // keytool's own message may quote a host name given as argument: left out for -gencert
                String why = args[0].equals("-gencert") ? "" : ": " + new String(stderr.toByteArray(),
                        StandardCharsets.UTF_8).trim();
                throw new IOException("keytool " + args[0] + " failed (" + rc + ")" + why);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return stdout.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] b = new byte[8192];
        int n;
        try {
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
        } catch (IOException ignored) {
        }
    }
}
