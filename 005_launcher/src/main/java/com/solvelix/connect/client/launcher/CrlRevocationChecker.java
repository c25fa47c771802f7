package com.solvelix.connect.client.launcher;

import java.net.URI;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CRLHolder;

/**
 * Checks certificates against the CRLs named in their CRL Distribution Points extension. One
 * instance is shared by all verifier threads; downloaded CRLs stay cached until their next update.
 */
final class CrlRevocationChecker {

    private static final CrlRevocationChecker instance = new CrlRevocationChecker();

    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * Downloaded CRLs by hash code, filled and read by CrlEntry.
     */
    final Map crlCache = new ConcurrentHashMap();

    /**
     * One entry per distribution point, keyed by its URIs.
     */
    private final Map<List<URI>, CrlEntry> distributionPoints = new ConcurrentHashMap<List<URI>, CrlEntry>();

    static CrlRevocationChecker getInstance() {
        return instance;
    }

    /**
     * Throws CrlException, undeclared, if the certificate is listed as revoked or a CRL is not
     * signed by its issuer. A CRL that cannot be downloaded is logged and skipped.
     */
    @SneakyThrows
    final void checkRevocation(X509Certificate cert, X509Certificate issuer, PKIXParameters params) {
        ASN1Primitive extension = JavaHomeInspector.getParsedExtension(cert, Extension.cRLDistributionPoints);
        if (extension == null) {
            return;
        }

        for (DistributionPoint point : CRLDistPoint.getInstance(extension).getDistributionPoints()) {
            List<URI> uris = getUris(point);
            CrlEntry entry = distributionPoints.get(uris);
            if (uris.isEmpty() || entry == null || isExpired(entry.getCrl())) {
                entry = download(uris);
            }
            X509CRLHolder crl = entry.getCrl();
            if (crl == null) {
                continue;
            }
            distributionPoints.put(uris, entry);

            // The CRL is signed by the certificate's issuer, or else by a CA found among the anchors
            X509Certificate signer = issuer;
            if (!SubjectCertSelector.namesEqual(crl.getIssuer(), X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()))) {
                signer = JavaHomeInspector.getCertificateArray(JavaHomeInspector.findCertPath(params, crl.getIssuer()))[0];
            }
            if (!crl.isSignatureValid(JavaHomeInspector.getVerifierProvider(signer))) {
                throw new CrlException("The CRL from " + uris + " is not signed by " + signer.getSubjectX500Principal(), null);
            }
            if (isExpired(crl)) {
                logger.warn("The CRL from " + uris + " is past its next update.");
            }
            if (crl.getRevokedCertificate(cert.getSerialNumber()) != null) {
                throw new CrlException("Certificate " + cert.getSubjectX500Principal() + " has been revoked.", null);
            }
        }
    }

    /**
     * Tries each URI in turn; the entry holds no CRL if none could be downloaded.
     */
    private CrlEntry download(List<URI> uris) throws InterruptedException {
        for (URI uri : uris) {
            CrlEntry.checkInterrupted();
            try {
                CrlEntry entry = new CrlEntry(this, uris, CrlDownloader.retrieve(uri), null);
                entry.resolved = true;
                return entry;
            } catch (Exception e) {
                logger.warn("Unable to retrieve CRL from " + uri, e);
            }
        }
        return new CrlEntry(this, uris, (Integer) null, null);
    }

    private static boolean isExpired(X509CRLHolder crl) {
        return crl == null || (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date()));
    }

    private static List<URI> getUris(DistributionPoint point) {
        List<URI> uris = new ArrayList<URI>();
        DistributionPointName name = point.getDistributionPoint();
        if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
            for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    uris.add(URI.create(DERIA5String.getInstance(generalName.getName()).getString()));
                }
            }
        }
        return uris;
    }
}
