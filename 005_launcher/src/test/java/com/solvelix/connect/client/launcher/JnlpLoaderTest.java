/*
 * Checks that JnlpLoader refuses a jar when its signature, its signers, its descriptor digest or
 * its signer's revocation status is wrong, using keys, certificates, OCSP answers and CRLs made in
 * memory. Each case signs a small jar, puts it with a generated descriptor into the served map,
 * and loads it over a local HTTP server, so the loader's real download path is used. The key pair,
 * the map and the server are static and shared by both tests, and the server is stopped once after
 * all of them. The CRL case also fetches the same list through CrlDownloader from a fake FTP
 * server.
 */
package com.solvelix.connect.client.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

/**
 * The jars of a JNLP descriptor are refused when tampered with, unsigned, of the wrong digest
 * (no -d) or signed by a revoked certificate (OCSP, CRL). The signer is self-signed and accepted,
 * as with -k and Yes; keys and certificates are made here.
 */
class JnlpLoaderTest {

    /**
     * One RSA key pair signs every certificate, jar, OCSP response and CRL here, so each
     * certificate is self-signed and also verifies its own revocation data.
     */
    private static final KeyPair keys = keyPair();
    /**
     * Maps a request path to the bytes the root context returns; entries are never removed, so its
     * size grows across loads and tests.
     */
    private static final Map<String, byte[]> served = new HashMap<String, byte[]>();
    /**
     * Static fields start in textual order, so the server is bound before address reads its port.
     */
    private static final HttpServer server = server();
    /**
     * Base URL used for the descriptor location, the jar codebase and the OCSP responder URI.
     */
    private static final String address = "http://127.0.0.1:" + server.getAddress().getPort();

    /**
     * The only prompt these callbacks accept is the self-signed one, which every certificate made
     * here needs; digest and untrusted-certificate prompts are declined, and progress and status
     * calls do nothing.
     */
    private static final LaunchUiCallbacks acceptSelfSigned = new LaunchUiCallbacks() {
        public void setProgress(double progress) {}

        public void setStatus(String status) {}

        public void putStatus(String key, String status) {}

        public void removeStatus(String key) {}

        // Declines, so a wrong digest cannot be accepted through this prompt.
        public boolean confirmIncorrectDigest(String filename) {
            return false;
        }

        public boolean confirmSelfSignedCertificate(String filename, X509Certificate certificate) {
            return true;
        }

        public boolean confirmUntrustedCertificate(String filename, X509Certificate certificate) {
            return false;
        }
    };

    @Test
    void tamperedUnsignedAndMisdigestedJarsAreRefused() throws Exception {
        // With no extension, the certificate names no OCSP responder and no CRL distribution
        // point.
        byte[] signed = sign(certificate(null));
        // Baseline: the untouched signed jar with its computed digest loads as one classpath
        // entry.
        assertEquals(1, load(signed, null).getClasspathEntries().size());

        // The class file changed after signing
        ByteArrayOutputStream tampered = new ByteArrayOutputStream();
        // Copies the signed jar entry by entry, keeping the manifest and signature files but
        // replacing Main.class with one byte, so the signature no longer matches the content.
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(signed)); ZipOutputStream out = new ZipOutputStream(tampered)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // IOUtils.toByteArray(in) reads only the current entry, because ZipInputStream
                // reports end of stream at the end of each entry.
                out.write(entry.getName().equals("Main.class") ? new byte[] { 1 } : IOUtils.toByteArray(in));
            }
        }
        // The root cause is checked, so the assertion holds however many exceptions wrap the
        // verification error.
        assertTrue(ExceptionUtils.getRootCause(refused(tampered.toByteArray(), null)).getMessage().contains("digest error for Main.class"));

        assertTrue(ExceptionUtils.getRootCause(refused(unsigned(), null)).getMessage().contains("has no code signers"));
        // A fixed 32-byte digest replaces the computed one; here the thrown exception itself, not
        // its root cause, must be a DigestMismatchException.
        assertTrue(refused(signed, Base64.getEncoder().encodeToString(new byte[32])) instanceof DigestMismatchException);
    }

    @Test
    void revokedSignersAreRefusedByOcspAndCrl() throws Exception {
        // OCSP: the responder named in the certificate answers "revoked"
        server.createContext("/ocsp", exchange -> {
            try {
                // Parses the DER request and answers only for its first certificate ID, with
                // status revoked and reason keyCompromise.
                OCSPReq request = new OCSPReq(IOUtils.toByteArray(exchange.getRequestBody()));
                BasicOCSPRespBuilder response = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Signer")));
                response.addResponse(request.getRequestList()[0].getCertID(), new RevokedStatus(new Date(), CRLReason.keyCompromise));
                // Signed with the shared key and no certificate chain; the responder ID names the
                // same subject as the certificates.
                byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, response.build(signer(), null, new Date())).getEncoded();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // Any failure becomes HTTP 500, and -1 tells HttpExchange that no body follows.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        // A non-critical authority information access extension points OCSP at the /ocsp context
        // just added to the shared server.
        Extension ocsp = new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, address + "/ocsp"))).getEncoded());
        Throwable revoked = ExceptionUtils.getRootCause(refused(sign(certificate(ocsp)), null));
        // Passing revoked.toString() as the message shows the actual root cause when the assertion
        // fails.
        assertTrue(revoked instanceof RevocationException && ((RevocationException) revoked).isRevoked(), revoked.toString());

        // CRL: the certificate's distribution point is a file that lists it
        File crlFile = new File("revoked.crl").getAbsoluteFile();
        // The distribution point is a file URI of revoked.crl in the working directory; the file
        // itself is written below, once the certificate's serial is known.
        Extension crl = new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlFile.toURI().toString()))), null, null) }).getEncoded());
        // Made once and reused, because every call to certificate draws a new serial and the list
        // must name this one.
        X509Certificate certificate = certificate(crl);
        // The issuer name matches the certificate's issuer, and no next-update time is set.
        X509v2CRLBuilder list = new X509v2CRLBuilder(new X500Name("CN=Signer"), new Date());
        list.addCRLEntry(certificate.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        // Signed with the shared key and written before the load, so the loader finds a list
        // naming this serial.
        FileUtils.writeByteArrayToFile(crlFile, list.build(signer()).getEncoded());
        revoked = ExceptionUtils.getRootCause(refused(sign(certificate), null));
        assertTrue(revoked instanceof CrlException && revoked.getMessage().contains("has been revoked"), revoked.toString());

        // The same list from the root folder of an FTP server
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free port, read back after start.
        ftp.setServerControlPort(0);
        // Anonymous login with home folder "/" and no password needed.
        UserAccount anonymous = new UserAccount("anonymous", "", "/");
        anonymous.setPasswordRequiredForLogin(false);
        ftp.addUserAccount(anonymous);
        byte[] listBytes = FileUtils.readFileToByteArray(crlFile);
        FileEntry listFile = new FileEntry("/revoked.crl");
        listFile.setContents(listBytes);
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(listFile);
        ftp.setFileSystem(files);
        ftp.start();
        try {
            // Calls CrlDownloader directly, not the loader, and compares the re-encoded list with
            // the file's bytes.
            assertArrayEquals(listBytes, CrlDownloader.retrieve(URI.create("ftp://127.0.0.1:" + ftp.getServerControlPort() + "/revoked.crl")).getEncoded());
        } finally {
            // Stopped in finally, so the port is freed even when the assertion fails.
            ftp.stop();
        }
    }

    /**
     * Serves a descriptor with the jar (and its digest, unless one is given) and loads it.
     */
    private static LaunchConfig load(byte[] jar, String digest) throws Exception {
        // Names stay unique as the map grows: the first load gives app-0.jar, leaving two entries,
        // so the next gives app-2.jar, then app-3.jar.
        String name = "app-" + served.size() + ".jar";
        // The default digest is the Base64 SHA-256 of the exact bytes served.
        digest = digest != null ? digest : Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(jar));
        served.put("/webstart/" + name, jar);
        // The descriptor path is the same on each call, so it is overwritten and names only the
        // latest jar, relative to the codebase.
        served.put("/webstart.jnlp", ("<jnlp codebase=\"" + address + "/webstart\" version=\"1.0.0\"><resources><jar href=\"" + name + "\" sha256=\"" + digest + "\"/></resources><application-desc main-class=\"Main\"/></jnlp>").getBytes("UTF-8"));
        return new JnlpLoader(null, null).loadLaunchConfig(address, false, acceptSelfSigned);
    }

    private static Exception refused(byte[] jar, String digest) {
        // Accepts any exception type and returns it for inspection; fails the test if the load
        // succeeds.
        return assertThrows(Exception.class, () -> load(jar, digest));
    }

    /**
     * Builds a jar with a minimal manifest and one Main.class entry, matching the descriptor's
     * main class and the entry the tamper step replaces.
     */
    private static byte[] unsigned() throws Exception {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
            out.putNextEntry(new ZipEntry("Main.class"));
            out.write(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE });
        }
        return jar.toByteArray();
    }

    /**
     * JarSigner reads a ZipFile, so the unsigned bytes go through a temporary file; the
     * certificate path holds only the given certificate, whose public key matches the private key
     * used.
     */
    private static byte[] sign(X509Certificate certificate) throws Exception {
        File file = File.createTempFile("unsigned", ".jar");
        FileUtils.writeByteArrayToFile(file, unsigned());
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(file)) {
            new JarSigner.Builder(keys.getPrivate(), CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate))).build().sign(zip, signed);
        }
        // Deleted after the try has closed the ZipFile; if signing throws, the file stays.
        file.delete();
        return signed.toByteArray();
    }

    /**
     * A self-signed certificate, new each time, with the extension if one is given.
     */
    private static X509Certificate certificate(Extension extension) throws Exception {
        X500Name name = new X500Name("CN=Signer");
        // The serial comes from nanoTime, so each certificate gets its own; validity runs from one
        // day before to one day after now, and issuer and subject are the same name.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        if (extension != null) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
    }

    /**
     * SHA256withRSA with the shared private key, built anew for each certificate, OCSP response
     * and CRL.
     */
    private static ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
    }

    /**
     * Checked exceptions are wrapped so the method can initialise a static field.
     */
    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binds to loopback on port 0, a free port, with backlog 0 meaning the system default.
     */
    private static HttpServer server() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Looks up only the path, ignoring any query; unknown paths get 404 with no body.
                byte[] body = served.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stop() {
        // Stops at once, with no wait for open exchanges.
        server.stop(0);
    }
}
