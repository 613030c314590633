// Stand-in (stubs/): the certificate of the tracking-server stand-in, made at run time with the JDK's keytool,
// and the trust that lets a JVM running the app accept it (in-process: installed as the JVM's default; as a
// command: written to a trust store file that the app's JVM names with -Djavax.net.ssl.trustStore).
package com.dorvonor.carrier.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class StubTls {
    static final String PASSWORD = "changeit";

    /** Names the certificate covers: loopback and every https host that the app's code names. */
    static final List<String> HOST_NAMES = List.of(
        "localhost",
        "fleet-trial.example",
        "pilot-updates.example",
        "release-host.example",
        "release-console.example",
        "app-builds.example",
        "updates.example",
        "tracking-hub.example",
        "server.example",
        "route-planner.example",
        "pilot.example",
        "dispatch.example",
        "legacy-one.example",
        "legacy-two.example"
    );

    final SSLContext serverContext;
    final X509Certificate certificate;
    final Path trustStore;
    final Path certificatePem;

    private StubTls(SSLContext serverContext, X509Certificate certificate,
                    Path trustStore, Path certificatePem) {
        this.serverContext = serverContext;
        this.certificate = certificate;
        this.trustStore = trustStore;
        this.certificatePem = certificatePem;
    }

    /**
     * Makes a fresh key pair and self-signed certificate in [directory] (keytool), and writes the trust store
     * (trust-store.p12) and the certificate (certificate.pem) next to it.
     */
    static StubTls create(Path directory) throws Exception {
        Files.createDirectories(directory);
        Path keyStore = directory.resolve("server-key.p12");
        Files.deleteIfExists(keyStore);
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : HOST_NAMES) san.append(",dns:").append(host);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        List<String> command = new ArrayList<>(List.of(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
            "-sigalg", "SHA256withECDSA", "-dname", "CN=Carrier tracking stand-in", "-validity", "3",
            "-ext", san.toString(), "-ext", "EKU=serverAuth",
            "-keystore", keyStore.toString(), "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        X509Certificate certificate = (X509Certificate) keys.getCertificate("stub");

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PASSWORD.toCharArray());
        trust.setCertificateEntry("carrier-tracking-stand-in", certificate);
        Path trustStore = directory.resolve("trust-store.p12");
        Path temporary = directory.resolve("trust-store.p12.tmp");
        try (OutputStream out = new FileOutputStream(temporary.toFile())) {
            trust.store(out, PASSWORD.toCharArray());
        }
        Files.move(temporary, trustStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Path pem = directory.resolve("certificate.pem");
        Files.writeString(pem, toPem(certificate), StandardCharsets.US_ASCII);

        // SunJSSE by name: under Robolectric another provider (Conscrypt) may stand first.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(keyManagers.getKeyManagers(), null, null);

        return new StubTls(server, certificate, trustStore, pem);
    }

    /** Certificates of every stand-in started in this JVM, so that two at once are both trusted. */
    private static final List<X509Certificate> TRUSTED_IN_THIS_JVM = new ArrayList<>();
    private static Path jvmTrustStore;

    /**
     * Makes this JVM trust the stand-in: the default SSLContext and HttpsURLConnection socket factory (the
     * app's HttpURLConnection clients), and javax.net.ssl.trustStore (OkHttp builds its trust manager from
     * the default TrustManagerFactory, which reads that property when a client is built).
     */
    void installAsJvmDefault() throws Exception {
        synchronized (TRUSTED_IN_THIS_JVM) {
            TRUSTED_IN_THIS_JVM.add(certificate);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, PASSWORD.toCharArray());
            for (int i = 0; i < TRUSTED_IN_THIS_JVM.size(); i++) {
                trust.setCertificateEntry("carrier-tracking-stand-in-" + i, TRUSTED_IN_THIS_JVM.get(i));
            }
            if (jvmTrustStore == null) {
                jvmTrustStore = Files.createTempFile("carrier-tracking-stub-trust", ".p12");
                jvmTrustStore.toFile().deleteOnExit();
            }
            Path temporary = Paths.get(jvmTrustStore + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary.toFile())) {
                trust.store(out, PASSWORD.toCharArray());
            }
            Files.move(temporary, jvmTrustStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(trust);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, trustManagers.getTrustManagers(), null);
            initializeSunJsse(context);
            System.setProperty("javax.net.ssl.trustStore", jvmTrustStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
    }

    /**
     * Under Robolectric, Conscrypt stands first among the security providers, and SunJSSE's named groups,
     * set up once per JVM when its first socket is made, then fail on Conscrypt's EC parameters (binary
     * curves). The first SunJSSE socket is therefore made here with the JDK's own providers in front.
     */
    private static void initializeSunJsse(SSLContext context) throws IOException {
        // Every provider from the class path before the JDK's own (which live in named modules) steps aside:
        // Conscrypt, and an AndroidKeyStore stand-in put first.
        java.util.List<Provider> moved = new java.util.ArrayList<>();
        for (Provider provider : Security.getProviders()) {
            if (provider.getClass().getModule().isNamed()) break;
            moved.add(provider);
        }
        for (Provider provider : moved) Security.removeProvider(provider.getName());
        try {
            context.getSocketFactory().createSocket().close();
        } finally {
            for (int i = 0; i < moved.size(); i++) Security.insertProviderAt(moved.get(i), i + 1);
        }
    }

    private static String toPem(Certificate certificate) throws Exception {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(certificate.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
    }
}
