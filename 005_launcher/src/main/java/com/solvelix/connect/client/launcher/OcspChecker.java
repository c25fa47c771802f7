/*
 * Checks whether the first certificate of a chain has been revoked by asking OCSP responders over
 * plain HTTP. checkRevocation gathers responder URIs from the certificate's Authority Information
 * Access extension plus an optional extra URI, picks an issuer certificate from the chain or from
 * a trust path lookup, builds a SHA-1 based request and hands it to processResponses, which posts
 * it to every URI and examines each answer. Each response signature goes through
 * verifyResponseSignature, which tries the issuer, embedded certificates, a responder name lookup
 * and then a download, and checks delegated signers by calling checkRevocation again. All failures
 * pass through handleFailure: a revoked status always throws RevocationException, while other
 * failures throw only when verbose is set and are otherwise just logged at debug level.
 */
package com.solvelix.connect.client.launcher;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

final class OcspChecker {

    /**
     * Used as connect timeout and socket read timeout, in milliseconds, by both HTTP helpers, so
     * each remote call can wait up to 60 seconds per phase.
     */
    private static int timeoutMillis = 60000;
    /**
     * Shared by all instances and used only by createCertificateId to resolve the SHA-1 algorithm
     * identifier.
     */
    private static DigestAlgorithmIdentifierFinder digestFinder = new DefaultDigestAlgorithmIdentifierFinder();
    /**
     * Supplies the digest calculator that JcaCertificateID uses to hash the issuer name and key.
     */
    private static DigestCalculatorProvider digestCalculators = new BcDigestCalculatorProvider();

    /**
     * Per-instance logger keyed by the runtime class.
     */
    private Logger logger = Logger.getLogger(this.getClass());

    OcspChecker() {
        // With the level at ERROR, the debug and trace calls below produce nothing and
        // logCertificate and the timing in fetchOcspResponse skip their work while this level
        // holds.
        logger.setLevel(Level.ERROR);
    }

    /**
     * Entry point: forceIgnoreCerts skips every trust path search, responderUri is queried after
     * the AIA responders, and verbose turns ordinary failures into exceptions. Returns normally
     * when no good status is found in non-verbose mode; only a revoked status, or any failure when
     * verbose, throws.
     */
    final void checkRevocation(X509Certificate[] certChain, PKIXParameters params, boolean forceIgnoreCerts, URI responderUri, boolean verbose) throws RevocationException {
        try {
            // The "BC" provider must be present because downloadSignerCertificate asks
            // CertificateFactory for it by name; registering only when absent keeps repeated and
            // recursive calls from adding it twice.
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }

            // An empty chain throws here; the Throwable handler at the end turns that into an
            // exception only when verbose.
            X509Certificate cert = certChain[0];
            AuthorityInformationAccess aia = getAuthorityInfoAccess(cert, verbose);

            // getAccessUris returns a mutable ArrayList, which the add below relies on.
            List<URI> uris = getAccessUris(aia, AccessDescription.id_ad_ocsp, verbose);
            if (responderUri != null) {
                // Appended last and not deduplicated, so a URI that also appears in the AIA
                // extension is queried twice.
                uris.add(responderUri);
            }

            // With no responder URI at all the method returns without checking or logging
            // anything.
            if (CollectionUtils.isNotEmpty(uris)) {
                X509Certificate[] certs = null;
                X500Name subjectName = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
                X500Name issuerName = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());

                // Try to use the issuer cert from the provided chain
                if (certChain.length > 1) {
                    // Everything after the subject is treated as the issuer side; certs[0] becomes
                    // the issuer used for the request ID and the first signature check.
                    certs = Arrays.copyOfRange(certChain, 1, certChain.length);
                } else if (SubjectCertSelector.namesEqual(subjectName, issuerName)) {
                    // If certChain only contains the client cert itself, but this is actually a self-signed cert, then use this cert as the issuer cert.
                    certs = new X509Certificate[] { cert };
                }

                // With forceIgnoreCerts the caller's params are passed on as given and no path
                // search happens, so a lone certificate that is not self-signed ends at the "Could
                // not find" failure below.
                if (!forceIgnoreCerts) {
                    params = JavaHomeInspector.copyParameters(params);

                    if (certs == null) {
                        // Otherwise, find the certificate using the regular means
                        CertPath certPath = null;
                        try {
                            certPath = JavaHomeInspector.findCertPath(params, issuerName);
                        } catch (Exception e) {
                            // In non-verbose mode this only logs, leaving certPath null for the
                            // next call.
                            logFailureWithCause("Could not find certification path to OCSP issuer: " + issuerName, e, verbose);
                        }
                        certs = JavaHomeInspector.getCertificateArray(certPath);
                    }
                }

                if (ArrayUtils.isNotEmpty(certs)) {
                    // The request ID combines the issuer's certificate (certs[0]) with the
                    // subject's serial number. A null request means building failed without
                    // throwing, and no request is sent.
                    OCSPReq request = buildOcspRequest(createCertificateId(certs[0], cert.getSerialNumber(), verbose), verbose);
                    if (request != null) {
                        // The OCSP URIs receive the request, while the caIssuers URIs from the
                        // same extension are kept only as download locations for a responder
                        // certificate.
                        processResponses(request, uris, getAccessUris(aia, AccessDescription.id_ad_caIssuers, verbose), cert, certs, params, forceIgnoreCerts, responderUri, verbose);
                    }
                } else {
                    logFailure("Could not find certification path to issuer: " + issuerName, verbose, false);
                }
            }
        } catch (Throwable t) {
            // A null message with the Throwable as cause: a RevocationException thrown anywhere
            // above, including from nested checks, is rethrown unchanged, and anything else is
            // wrapped as non-revoked only when verbose.
            handleFailure(null, t, verbose, false);
        }
    }

    /**
     * originalUris are where the request goes; uris are the caIssuers locations passed down for
     * signer download.
     */
    private void processResponses(OCSPReq request, List<URI> originalUris, List<URI> uris, X509Certificate cert, X509Certificate[] certs, PKIXParameters params, boolean forceIgnoreCerts, URI responderUri, boolean verbose) throws RevocationException {
        // May be null after an encoding failure and empty when every responder failed; in both
        // cases the method ends without the summary messages below.
        List<OCSPResp> responses = sendOcspRequest(request, originalUris, verbose);
        if (CollectionUtils.isNotEmpty(responses)) {
            boolean goodResponseFound = false;
            boolean validResponseFound = false;

            // Captured once so every single response is judged against the same instant.
            long ancientTime = System.currentTimeMillis();

            for (OCSPResp response : responses) {
                // If we retrieved a response, verify the signature.
                if (response.getStatus() == OCSPResp.SUCCESSFUL) {
                    Object object = null;
                    try {
                        object = response.getResponseObject();
                    } catch (Exception e) {
                        logFailureWithCause("Unable to retrieve OCSP response object", e, verbose);
                    }

                    if (object != null) {
                        if (object instanceof BasicOCSPResp) {
                            BasicOCSPResp basicResponse = (BasicOCSPResp) object;

                            // Set before the signature check, so a structurally valid response
                            // with a bad signature still selects the "all unknown or invalid"
                            // message rather than "No valid".
                            validResponseFound = true;

                            if (verifyResponseSignature(basicResponse, cert, certs, uris, params, forceIgnoreCerts, responderUri, verbose)) {
                                // If everything verifies, check the revocation status
                                for (SingleResp singleResp : basicResponse.getResponses()) {
                                    // Make sure the serial number of the CertificateID in this response matches the serial number from the original certificate.
                                    if (singleResp.getCertID() != null && singleResp.getCertID().getSerialNumber() != null && !singleResp.getCertID().getSerialNumber().equals(cert.getSerialNumber())) {
                                        // A response with no CertID or no serial number is not
                                        // skipped here and is treated as matching.
                                        logCertificate("OCSP single response for serial number " + singleResp.getCertID().getSerialNumber() + " does not match expected value: " + cert.getSerialNumber(), cert);
                                        continue;
                                    }

                                    // Check the validity of this single response
                                    if ((singleResp.getThisUpdate() != null && singleResp.getThisUpdate().getTime() > ancientTime) || (singleResp.getNextUpdate() != null && ancientTime > singleResp.getNextUpdate().getTime())) {
                                        logCertificate("OCSP response date range is not valid", cert);
                                        continue;
                                    }

                                    CertificateStatus certStatus = singleResp.getCertStatus();
                                    // Bouncy Castle defines CertificateStatus.GOOD as null, so
                                    // this identity test matches a single response whose status is
                                    // null. One good answer is enough even if other responses are
                                    // unknown.
                                    if (certStatus == CertificateStatus.GOOD) {
                                        goodResponseFound = true;
                                        logCertificate("Found good OCSP response", cert);
                                    } else if (certStatus instanceof RevokedStatus) {
                                        RevokedStatus revokedStatus = (RevokedStatus) certStatus;

                                        String reason = "Unknown";
                                        if (revokedStatus.hasRevocationReason()) {
                                            CRLReason crlReason = CRLReason.lookup(revokedStatus.getRevocationReason());
                                            if (crlReason != null) {
                                                // Strips the library's label, so "CRLReason:
                                                // keyCompromise" becomes "keyCompromise"; codes the
                                                // lookup does not know leave "Unknown".
                                                reason = StringUtils.removeStartIgnoreCase(crlReason.toString(), "CRLReason: ");
                                            }
                                        }
                                        // isRevocation is true, so this always throws and stops
                                        // the loop; responses not yet examined and good answers
                                        // already seen no longer matter. The serial is printed in
                                        // hex, so 255 appears as "ff".
                                        logFailure("Certificate serial number " + cert.getSerialNumber().toString(16) + " revoked by OCSP. Reason: " + reason + ", Revocation Date: " + revokedStatus.getRevocationTime(), verbose, true);

                                    } else {
                                        // If unknown, continue, and check the others. If there is no "good" one, the cert is invalid.
                                        logCertificate("Unknown OCSP response received", cert);
                                    }
                                }
                            } else {
                                logCertificate("OCSP response failed signature validation", cert);
                            }
                        } else {
                            logFailure("Unknown OCSP response object: " + object.getClass().getSimpleName(), verbose, false);
                        }
                    } else {
                        logFailure("Invalid OCSP response object", verbose, false);
                    }
                } else {
                    logFailure("OCSP request returned unsuccessful response", verbose, false);
                }
            }

            // When verbose is off these two calls only log, so a check without any good status
            // returns normally.
            if (!goodResponseFound) {
                if (validResponseFound) {
                    logFailure("No good OCSP status found, all unknown or invalid responses", verbose, false);
                } else {
                    logFailure("No valid OCSP statuses found", verbose, false);
                }
            }
        }
    }

    /**
     * Tries signer sources from most to least direct and stops adding sources as soon as one
     * yields a candidate; the candidates are then tested by verifyWithSigners.
     */
    private boolean verifyResponseSignature(BasicOCSPResp ocspResponse, X509Certificate cert, X509Certificate[] certs, List<URI> responderUris, PKIXParameters params, boolean forceIgnoreCerts, URI responderUri, boolean verbose) throws RevocationException {
        // First, try using the issuer certificate that signed the original cert
        try {
            if (ocspResponse.isSignatureValid(JavaHomeInspector.getVerifierProvider(certs[0]))) {
                return true;
            }
        } catch (Exception e) {
            // Logged at trace only, because a failure here just moves on to the other signer
            // sources.
            logger.trace("Unable to verify OCSP response signature using direct cert issuer", e);
        }

        // If that doesn't work, find possible signers
        List<X509Certificate> signers = new ArrayList<X509Certificate>();
        // The list is empty at this point, so every certificate embedded in the response becomes a
        // candidate.
        extractResponderCerts(ocspResponse, signers, verbose);

        // Find certs based on the responder ID
        RespID responderId = ocspResponse.getResponderId();
        // Starting from the issuer lets findResponderCertificate return it directly when the
        // responder name equals the issuer's subject.
        X509Certificate responderCert = certs[0];
        if (signers.isEmpty()) {
            // Try to find the responder certificate by its name
            responderCert = findResponderCertificate(responderId, responderCert, params, forceIgnoreCerts, verbose);
            if (responderCert != null) {
                signers.add(responderCert);
            }
        }

        // If still unsuccessful, try an out-of-band download of the responder certificate
        if (signers.isEmpty() && CollectionUtils.isNotEmpty(responderUris)) {
            // Uses the caIssuers URIs and keeps only the first certificate that downloads
            // successfully.
            responderCert = findSignerCertificate(responderUris);
            if (responderCert != null) {
                signers.add(responderCert);
            }
        }

        return verifyWithSigners(signers, ocspResponse, cert, certs[0], params, forceIgnoreCerts, responderUri, verbose);
    }

    // Try every found certificate until one is able to verify the signature
    private boolean verifyWithSigners(List<X509Certificate> signers, BasicOCSPResp ocspResponse, X509Certificate cert, X509Certificate issuer, PKIXParameters params, boolean forceIgnoreCerts, URI responderUri, boolean verbose) throws RevocationException {
        if (!signers.isEmpty()) {
            ContentVerifierProvider verifierProvider;

            Throwable exception = null;
            for (X509Certificate certificate : signers) {
                try {
                    // Only check the signing cert if it is neither the client cert nor the issuer
                    if (!Objects.equals(certificate, issuer) && !Objects.equals(certificate, cert)) {
                        // 1. Authorized to sign OCSP Responses?
                        boolean found = false;
                        ExtendedKeyUsage keyUsage;
                        if ((keyUsage = getExtendedKeyUsage(certificate, verbose)) != null) {
                            for (KeyPurposeId usage : keyUsage.getUsages()) {
                                if (usage.equals(KeyPurposeId.id_kp_OCSPSigning)) {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (!found) {
                            // Without verbose this only logs, and the signer continues to the next
                            // checks.
                            logFailure("OCSP signer certificate is not valid OCSP signer", verbose, false);
                        }

                        // 2. Signed by the issuer of the cert being validated via OCSP?
                        try {
                            // Confirms the signer certificate carries a signature made with the
                            // issuer's public key.
                            certificate.verify(issuer.getPublicKey());
                        } catch (Exception e) {
                            logFailureWithCause("OCSP signer certificate was not issued by the expected issuer", e, verbose);
                        }

                        // 3. Revoked?
                        // don't check revocation status if explicitly marked as trusted by a trusted responder
                        if (certificate.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()) == null) {
                            // Recursive check of the delegated signer with a two-element chain, so
                            // the issuer is certs[0] there; a revoked signer surfaces as a
                            // RevocationException caught below.
                            checkRevocation(new X509Certificate[] { certificate, issuer }, params, forceIgnoreCerts, responderUri, verbose);
                        }
                    }
                } catch (RevocationException e) {
                    if (e.isRevoked()) {
                        // Set unconditionally, so a revoked signer replaces any earlier
                        // non-revoked error and wins the check after the loop.
                        exception = new RevocationException(true, "OCSP response signer cert (" + certificate.getSubjectX500Principal().getName() + ") has been revoked.", e);
                    }
                    if (exception == null) {
                        // The cause may be null when the failure had no cause, leaving room for a
                        // later error to be recorded.
                        exception = e.getCause();
                    }
                    // A signer that failed its checks is never used to verify the signature.
                    continue;
                }

                try {
                    verifierProvider = JavaHomeInspector.getVerifierProvider(certificate);
                    // The first signer whose key verifies the response ends the method, even if an
                    // earlier signer was found revoked.
                    if (ocspResponse.isSignatureValid(verifierProvider)) {
                        return true;
                    }
                } catch (Exception t) {
                    if (exception == null) {
                        exception = new Exception("Unable to verify OCSP response signature", t);
                    }
                }
            }

            // A revoked signer fails the whole check only when no other candidate verified the
            // response.
            if (exception instanceof RevocationException && ((RevocationException) exception).isRevoked()) {
                throw (RevocationException) exception;
            }

            // Throws only when verbose; otherwise the response is reported as unverified by
            // returning false.
            logFailureWithCause("Invalid OCSP response signature", exception, verbose);
        } else {
            // With forceIgnoreCerts, an empty signer list returns false silently.
            if (!forceIgnoreCerts) {
                logFailure("Unable to find OCSP signer certificate", verbose, false);
            }
        }

        return false;
    }

    private void extractResponderCerts(BasicOCSPResp ocspResponse, List<X509Certificate> signersStore, boolean verbose) throws RevocationException {
        // Adds nothing when the store already has entries or the response carries no certificates.
        if ((signersStore.isEmpty()) && ArrayUtils.isNotEmpty(ocspResponse.getCerts())) {
            try {
                JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
                for (X509CertificateHolder holder : ocspResponse.getCerts()) {
                    signersStore.add(certConverter.getCertificate(holder));
                }
            } catch (CertificateException e) {
                // Certificates converted before the failing one stay in the store.
                logFailureWithCause("Unable to extract certificate chain from OCSP response", e, verbose);
            }
        }
    }

    private X509Certificate findResponderCertificate(RespID responderId, X509Certificate originalIssuerCert, PKIXParameters params, boolean forceIgnoreCerts, boolean verbose) throws RevocationException {
        if (responderId != null) {
            // The name is null when the responder is identified by key hash, in which case this
            // method returns null.
            X500Name responderName = responderId.toASN1Primitive().getName();
            if (responderName != null) {
                if (originalIssuerCert != null && SubjectCertSelector.namesEqual(responderName, X500Name.getInstance(originalIssuerCert.getSubjectX500Principal().getEncoded()))) {
                    // The responder is the issuer itself, so no search is needed.
                    return originalIssuerCert;
                }

                // With forceIgnoreCerts no trust path search is made and the method returns null.
                if (!forceIgnoreCerts) {
                    CertPath certPath = null;
                    try {
                        certPath = JavaHomeInspector.findCertPath(params, responderName);
                    } catch (Exception e) {
                        logFailureWithCause("Could not find certification path to OCSP issuer: " + responderName, e, verbose);
                    }
                    if (certPath != null) {
                        List<? extends Certificate> certs = certPath.getCertificates();
                        if (CollectionUtils.isNotEmpty(certs)) {
                            // getCertificates() always returns target first
                            return (X509Certificate) certs.iterator().next();
                        }
                    }
                    // Reached both when the search threw and when it returned no usable path.
                    logFailure("Could not find certification path to OCSP issuer: " + responderName, verbose, false);
                }
            }
        }

        return null;
    }

    /**
     * Tries the URIs in order and stops at the first one that yields a parsed certificate; null
     * when none do.
     */
    private X509Certificate findSignerCertificate(List<URI> responderUris) {
        X509Certificate signer = null;
        if (CollectionUtils.isNotEmpty(responderUris)) {
            for (URI uri : responderUris) {
                if ((signer = downloadSignerCertificate(uri)) != null) {
                    return signer;
                }
            }
        }

        return null;
    }

    private X509Certificate downloadSignerCertificate(URI responderUri) {
        logger.debug("Attempting to retrieve OCSP signer certificate from URI: " + responderUri);

        // Only the "http" scheme has a socket factory, so an https URI fails, is logged and yields
        // null.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build();

        // Set socket timeout
        BasicHttpClientConnectionManager cm = new BasicHttpClientConnectionManager(registry);
        cm.setSocketConfig(SocketConfig.custom().setSoTimeout(timeoutMillis).build());

        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(cm);
        LaunchConfig.configureCookieSpecs(builder);

        CloseableHttpClient httpClient = builder.build();
        CloseableHttpResponse response = null;
        try {
            // Set connection and socket timeouts
            HttpClientContext context = HttpClientContext.create();
            context.setRequestConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build());

            HttpGet method = new HttpGet(responderUri);
            response = httpClient.execute(method, context);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode >= 200 && statusCode < 300) {
                if (response.getEntity() != null) {
                    // Reads the body as a single X.509 certificate through the "BC" provider
                    // registered in checkRevocation; a body that does not parse falls into the
                    // catch below.
                    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(response.getEntity().getContent());
                    logCertificate("Successfully retrieved OCSP signer certificate from URI: " + responderUri, cert);
                    return cert;
                } else {
                    throw new Exception("No entity returned");
                }
            } else {
                throw new Exception("Unsuccessful response code. HTTP status: " + statusLine.toString());
            }
        } catch (Exception e) {
            try {
                // verbose is false, so this can only throw when the cause is itself a
                // RevocationException; download problems never propagate.
                logFailureWithCause("Unable to request OCSP signer certificate from URI: " + responderUri, e, false);
            } catch (RevocationException ignored) {
                // Don't care
            }
        } finally {
            // Each call builds its own client, so both the response and the client are closed here
            // whatever the outcome.
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }

        return null;
    }

    /**
     * Returns null when the request cannot be DER-encoded in non-verbose mode; callers treat null
     * like an empty list.
     */
    private List<OCSPResp> sendOcspRequest(OCSPReq ocspRequest, List<URI> uris, boolean verbose) throws RevocationException {
        try {
            return sendToResponders(ocspRequest.getEncoded(), uris, verbose);
        } catch (IOException e) {
            logFailureWithCause("Unable to encode OCSP request", e, verbose);
        }

        return null;
    }

    /**
     * Sends the same bytes to each URI in order and collects every parsed response, including
     * unsuccessful ones. With verbose set, the first responder failure throws and later URIs are
     * not tried.
     */
    private List<OCSPResp> sendToResponders(byte[] requestBytes, List<URI> uris, boolean verbose) throws RevocationException {
        List<OCSPResp> responses = new ArrayList<>();

        for (URI uri : uris) {
            try {
                OCSPResp ocspResponse = fetchOcspResponse(requestBytes, uri);
                if (ocspResponse != null) {
                    responses.add(ocspResponse);
                }
            } catch (Exception e) {
                logFailureWithCause("Unable to retrieve OCSP response", e, verbose);
            }
        }

        return responses;
    }

    /**
     * Times the call only when debug is on; nanoseconds are divided by 1,000,000, so 1,500,000 ns
     * logs as 1.5 ms.
     */
    private OCSPResp fetchOcspResponse(byte[] requestBytes, URI uri) throws Exception {
        if (logger.isDebugEnabled()) {
            long startTime = System.nanoTime();
            try {
                return postOcspRequest(requestBytes, uri);
            } finally {
                long stopTime = System.nanoTime();
                double elapsedTime = (stopTime - startTime) / 1000000.0;
                logger.debug("getOCSPResponse elapsed time: " + elapsedTime + " ms");
            }
        } else {
            return postOcspRequest(requestBytes, uri);
        }
    }

    /**
     * One POST per call with a new client and connection manager, sending the DER request with
     * OCSP media types and parsing the body as an OCSP response.
     */
    private static OCSPResp postOcspRequest(byte[] requestBytes, URI uri) throws Exception {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build();

        // Set socket timeout
        BasicHttpClientConnectionManager cm = new BasicHttpClientConnectionManager(registry);
        cm.setSocketConfig(SocketConfig.custom().setSoTimeout(timeoutMillis).build());

        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(cm);
        LaunchConfig.configureCookieSpecs(builder);

        CloseableHttpClient httpClient = builder.build();
        CloseableHttpResponse response = null;
        try {
            // Set connection and socket timeouts
            HttpClientContext context = HttpClientContext.create();
            context.setRequestConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build());

            HttpPost method = new HttpPost(uri);
            method.setHeader("Content-Type", "application/ocsp-request");
            method.setHeader("Accept", "application/ocsp-response");
            method.setEntity(new ByteArrayEntity(requestBytes));

            response = httpClient.execute(method, context);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode >= 200 && statusCode < 300) {
                if (response.getEntity() != null) {
                    // A body that is not a valid OCSP response throws here and is wrapped below
                    // with the URI.
                    return new OCSPResp(response.getEntity().getContent());
                } else {
                    throw new Exception("No entity returned from OCSP HTTP request. URI: " + uri);
                }
            } else {
                throw new Exception("OCSP HTTP request returned invalid response. HTTP status: " + statusLine.toString() + ", URI: " + uri);
            }
        } catch (Exception e) {
            // Every failure, including the two thrown just above, is rewrapped so the message
            // always names the URI.
            throw new Exception("Unable to retrieve OCSP response from HTTP request. URI: " + uri, e);
        } finally {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Keeps only access descriptions whose method equals the given identifier and whose location
     * is a URI-form general name; other name forms are ignored. An unparseable URI is logged and
     * skipped, or throws when verbose.
     */
    private List<URI> getAccessUris(AuthorityInformationAccess aia, ASN1ObjectIdentifier identifier, boolean verbose) throws RevocationException {
        List<URI> uris = new ArrayList<URI>();

        AccessDescription[] descs;
        if (aia != null && (descs = aia.getAccessDescriptions()) != null) {
            for (AccessDescription desc : descs) {
                if (desc.getAccessMethod().equals(identifier)) {
                    GeneralName name = desc.getAccessLocation();
                    if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        String uriString = DERIA5String.getInstance(name.getName()).getString();
                        try {
                            uris.add(new URI(uriString));
                        } catch (URISyntaxException e) {
                            logFailureWithCause("Unable to parse OCSP authority information access URI: " + uriString, e, verbose);
                        }
                    }
                }
            }
        }

        return uris;
    }

    /**
     * Null when the extension is absent, or when reading it fails in non-verbose mode; both lead
     * to an empty URI list.
     */
    private AuthorityInformationAccess getAuthorityInfoAccess(X509Certificate cert, boolean verbose) throws RevocationException {
        try {
            ASN1Primitive obj = JavaHomeInspector.getParsedExtension(cert, Extension.authorityInfoAccess);
            if (obj != null) {
                return AuthorityInformationAccess.getInstance(obj);
            } else {
                return null;
            }
        } catch (Exception e) {
            logFailureWithCause("Unable to retrieve Authority Information Access extension", e, verbose);
            return null;
        }
    }

    /**
     * A null result leaves the caller without the OCSP signing purpose, so the signer is reported
     * as not authorized.
     */
    private ExtendedKeyUsage getExtendedKeyUsage(X509Certificate cert, boolean verbose) throws RevocationException {
        try {
            return JavaHomeInspector.getExtendedKeyUsage(cert);
        } catch (Exception e) {
            logFailureWithCause("Unable to retrieve Extended Key Usage extension", e, verbose);
            return null;
        }
    }

    /**
     * Builds an unsigned request holding one certificate ID; null when building fails without
     * throwing.
     */
    private OCSPReq buildOcspRequest(CertificateID requestCertId, boolean verbose) throws RevocationException {
        try {
            OCSPReqBuilder requestGenerator = new OCSPReqBuilder();
            requestGenerator.addRequest(requestCertId);
            return requestGenerator.build();
        } catch (Exception e) {
            logFailureWithCause("Unable to build OCSP request", e, verbose);
        }

        return null;
    }

    /**
     * cert is the issuer whose name and key are hashed with SHA-1, paired with the serial number
     * of the certificate being checked.
     */
    private CertificateID createCertificateId(X509Certificate cert, BigInteger serialNumber, boolean verbose) throws RevocationException {
        try {
            AlgorithmIdentifier digestAlgIdentifier = digestFinder.find("SHA-1");
            return new JcaCertificateID(digestCalculators.get(digestAlgIdentifier), cert, serialNumber);
        } catch (Exception e) {
            logFailureWithCause("Unable to create CertificateID for OCSP request", e, verbose);
            return null;
        }
    }

    private void logFailure(String message, boolean verbose, boolean isRevocation) throws RevocationException {
        handleFailure(message, null, verbose, isRevocation);
    }

    private void logFailureWithCause(String message, Throwable cause, boolean verbose) throws RevocationException {
        handleFailure(message, cause, verbose, false);
    }

    private void handleFailure(String message, Throwable cause, boolean verbose, boolean isRevocation) throws RevocationException {
        // Passing a RevocationException through unchanged keeps its revoked flag across nested and
        // recursive checks, whatever verbose says.
        if (cause instanceof RevocationException) {
            throw (RevocationException) cause;
        }

        // Picks the log form from whichever of message and cause is present; when both are null, a
        // null message is logged.
        if (message != null && cause != null) {
            logger.debug(message, cause);
        } else if (cause != null) {
            logger.debug(cause);
        } else {
            logger.debug(message);
        }

        // A revoked status always fails; other failures only when verbose.
        if (verbose || isRevocation) {
            throw new RevocationException(isRevocation, message, cause);
        }
    }

    private void logCertificate(String message, X509Certificate cert) {
        // Checked first so the subject string is not built when debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug(message + ", cert=" + cert.getSubjectX500Principal().toString());
        }
    }
}
