// Launcher of the OIDC identity provider, the served package no.nav.security:mock-oauth2-server, over HTTPS
// on localhost. Its TLS key is made at the first start and kept in the folder idp.dir (keystore.p12); its
// certificate is written there to truststore.p12, which every JVM that calls the IdP names as
// javax.net.ssl.trustStore (password changeit). The sign-in page takes any user name and optional claims.
package stubs.idp;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;
import no.nav.security.mock.oauth2.http.MockWebServerWrapper;
import no.nav.security.mock.oauth2.http.Ssl;
import no.nav.security.mock.oauth2.http.SslKeystore;
import no.nav.security.mock.oauth2.token.OAuth2TokenProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;

public final class LocalIdentityProvider {

    public static final String PASSWORD = "changeit";

    private LocalIdentityProvider() {
    }

    /** Starts the IdP on localhost:port (0: a free port); its issuers are https://localhost:port/NAME. */
    public static MockOAuth2Server start(int port, File dir) throws Exception {
        Files.createDirectories(dir.toPath());
        File keyStoreFile = new File(dir, "keystore.p12");
        if (!keyStoreFile.exists()) {
            store(SslKeystore.Companion.generate("localhost", PASSWORD), keyStoreFile);
        }
        SslKeystore keystore = new SslKeystore(PASSWORD, keyStoreFile, SslKeystore.KeyStoreType.PKCS12, PASSWORD);
        KeyStore keys = keystore.getKeyStore();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("oidc-idp", keys.getCertificate(keys.aliases().nextElement()));
        store(trustStore, new File(dir, "truststore.p12"));

        MockOAuth2Server server = new MockOAuth2Server(new OAuth2Config(true, null, null, false,
                new OAuth2TokenProvider(), Set.of(), new MockWebServerWrapper(new Ssl(keystore))));
        server.start(InetAddress.getByName("localhost"), port);
        return server;
    }

    private static void store(KeyStore keyStore, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("idp.dir", "target/idp"));
        MockOAuth2Server server = start(Integer.getInteger("idp.port", 9443), dir);
        System.out.println("OIDC identity provider: issuer " + server.issuerUrl("default")
                + ", trust store " + new File(dir, "truststore.p12").getAbsolutePath());
        Thread.currentThread().join();
    }
}
