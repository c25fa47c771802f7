package com.solvelix.connect.client.launcher;

import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * Modified X509CertSelector used to ignore insignificant ASN.1 encoding differences between two
 * certificates when determining whether they represent the same certificate.
 */
final class SubjectCertSelector extends X509CertSelector {
    private X500Name issuerName;
    private X500Name subjectName;

    @Override
    public final boolean match(Certificate cert) {
        // Do a byte array comparison first
        if (super.match(cert)) {
            return true;
        }

        if (!(cert instanceof X509Certificate)) {
            return false;
        }

        X509Certificate x509 = (X509Certificate) cert;

        // match on issuer if set
        if (issuerName == null && getIssuer() != null) {
            // The criterion name is parsed once and cached, so changing the issuer afterwards has
            // no effect on later matches.
            issuerName = X500Name.getInstance(getIssuer().getEncoded());
        }

        // Issuer and subject are compared only when set; a selector with neither matches any X509
        // certificate.
        if (issuerName != null) {
            if (!namesEqual(issuerName, X500Name.getInstance(x509.getIssuerX500Principal().getEncoded()))) {
                return false;
            }
        }

        // match on subject if set
        if (subjectName == null && getSubject() != null) {
            subjectName = X500Name.getInstance(getSubject().getEncoded());
        }

        if (subjectName != null) {
            if (!namesEqual(subjectName, X500Name.getInstance(x509.getSubjectX500Principal().getEncoded()))) {
                return false;
            }
        }

        return true;
    }

    static boolean namesEqual(X500Name name1, X500Name name2) {
        // Compares names by RFC 4519 attribute rules rather than raw bytes, so encoding
        // differences alone do not cause a mismatch.
        return RFC4519Style.INSTANCE.areEqual(name1, name2);
    }
}
