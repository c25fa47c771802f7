package com.solvelix.connect.client.launcher;

import java.io.File;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Reads the version of the Java runtime in a Java home, and holds the certificate helpers that
 * JarVerifier, OcspChecker and CrlRevocationChecker share.
 */
final class JavaHomeInspector {

    /**
     * Runs the java of the given home (null, blank or "DEFAULT": the java on the PATH) and reads
     * its system properties.
     */
    final JavaInstall getJavaInstall(String javaHome) throws Exception {
        String java = "java";
        if (StringUtils.isNotBlank(javaHome) && !StringUtils.equals(javaHome, "DEFAULT")) {
            java = new File(javaHome, "bin/java" + (SystemUtils.IS_OS_WINDOWS ? ".exe" : "")).getPath();
        }

        Process process = new ProcessBuilder(java, "-XshowSettings:properties", "-version").redirectErrorStream(true).start();
        StreamPumper pumper = new StreamPumper(process.getInputStream(), true);
        pumper.start();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new Exception("Timed out reading the Java version of " + java);
        }
        pumper.join(5000);

        // Lines look like "    java.version = 17.0.15"
        Properties properties = new Properties();
        for (String line : StringUtils.split(pumper.getOutput(), "\r\n")) {
            if (StringUtils.contains(line, " = ")) {
                properties.put(StringUtils.substringBefore(line, " = ").trim(), StringUtils.substringAfter(line, " = ").trim());
            }
        }

        String version = properties.getProperty("java.version");
        if (StringUtils.isBlank(version)) {
            throw new Exception("Unable to read the Java version of " + java);
        }
        String home = properties.getProperty("java.home");

        // Java 9 and later list their modules in the release file; Java 8 keeps JavaFX in jfxrt.jar.
        File release = new File(home, "release");
        boolean javaFxBundled = new File(home, "lib/ext/jfxrt.jar").exists() || new File(home, "lib/jfxrt.jar").exists() || (release.exists() && FileUtils.readFileToString(release, "UTF-8").contains("javafx.base"));

        return new JavaInstall(home, version, properties.getProperty("java.runtime.version"), javaFxBundled);
    }

    /**
     * The extension's value with its OCTET STRING wrapper removed, or null if the certificate does
     * not have it.
     */
    static ASN1Primitive getParsedExtension(X509Certificate cert, ASN1ObjectIdentifier oid) throws Exception {
        byte[] value = cert.getExtensionValue(oid.getId());
        return value == null ? null : JcaX509ExtensionUtils.parseExtensionValue(value);
    }

    static ExtendedKeyUsage getExtendedKeyUsage(X509Certificate cert) throws Exception {
        return ExtendedKeyUsage.getInstance(getParsedExtension(cert, Extension.extendedKeyUsage));
    }

    static PKIXParameters copyParameters(PKIXParameters params) {
        return (PKIXParameters) params.clone();
    }

    /**
     * A certification path, target first, from the certificate with the given subject to one of
     * the trust anchors. A subject that is itself an anchor gives a path of that anchor alone.
     */
    static CertPath findCertPath(PKIXParameters params, X500Name subject) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<Certificate> anchors = new ArrayList<Certificate>();
        for (TrustAnchor anchor : params.getTrustAnchors()) {
            X509Certificate anchorCert = anchor.getTrustedCert();
            if (anchorCert != null) {
                if (SubjectCertSelector.namesEqual(subject, X500Name.getInstance(anchorCert.getSubjectX500Principal().getEncoded()))) {
                    return factory.generateCertPath(Collections.singletonList(anchorCert));
                }
                anchors.add(anchorCert);
            }
        }

        SubjectCertSelector selector = new SubjectCertSelector();
        selector.setSubject(subject.getEncoded());
        PKIXBuilderParameters builderParams = new PKIXBuilderParameters(params.getTrustAnchors(), selector);
        builderParams.setCertStores(params.getCertStores());
        builderParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(anchors)));
        builderParams.setRevocationEnabled(false);
        builderParams.setDate(params.getDate());
        return ((PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(builderParams)).getCertPath();
    }

    /**
     * The path's certificates in order; an empty array for a null path.
     */
    static X509Certificate[] getCertificateArray(CertPath certPath) {
        if (certPath == null) {
            return new X509Certificate[0];
        }
        return certPath.getCertificates().toArray(new X509Certificate[0]);
    }

    static ContentVerifierProvider getVerifierProvider(X509Certificate cert) throws Exception {
        return new JcaContentVerifierProviderBuilder().setProvider("BC").build(cert);
    }
}
