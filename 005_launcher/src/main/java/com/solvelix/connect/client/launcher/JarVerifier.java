/*
 * Checks that every entry of a JAR is signed and that each signer's certificate chain validates,
 * and throws otherwise. The constructor loads the bundled certificate groups, a bundled cacerts
 * store and a trust store into maps and sets, and these later supply the PKIX trust anchors for
 * each validation. verifyJar reads the entries in one pass, or in ten parallel slices for files
 * over 5 MiB, and hands each code signer to verifySigner. verifySigner picks anchors, validates,
 * may fall back or prompt through LaunchUiCallbacks, then runs the OcspChecker and
 * CrlRevocationChecker passes. Validated signers and user answers are kept in synchronized sets
 * that the parallel slices share.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

class JarVerifier {
    private Logger logger = Logger.getLogger(this.getClass());
    /**
     * Bouncy Castle provider, reused or registered in the constructor; both the CertPathValidator
     * and the CertPathBuilder come from it.
     */
    private Provider provider;
    /**
     * Maps alias to certificate; insertion order is the order loadCertificates writes the entries
     * into a key store.
     */
    private Map solvelixCerts = new LinkedHashMap();
    private Map digicertCerts = new LinkedHashMap();
    /**
     * Loaded into every store buildParameters makes, which keeps those stores from being empty, as
     * PKIXBuilderParameters requires.
     */
    private Map jceCerts = new LinkedHashMap();
    /**
     * Holds every alias of the bundled cacerts.jks; used for pkixParams and for the fallback
     * validation in verifySigner.
     */
    private Map installedCerts = new LinkedHashMap();
    /**
     * Four roots looked up by alias in installedCerts, so an alias missing there maps to null;
     * only the retry in verifySigner reads it, to decide whether to rebuild the path.
     */
    private Map dodCerts = new LinkedHashMap();
    /**
     * Built once over every anchor group except the Bouncy Castle and Eviware lists, and passed to
     * both revocation passes after a chain validates.
     */
    private PKIXParameters pkixParams;
    /**
     * Signers that passed every check, so a hit skips all work; parallel slices may each validate
     * the same signer before one of them adds it, which only repeats work.
     */
    private Set verifiedSigners = Collections.synchronizedSet(new HashSet());
    /**
     * Signing certificates whose untimestamped signatures are judged at their expiry date.
     */
    private List bouncyCastleCerts = new ArrayList();
    /**
     * Compared as a whole chain, in order, with Arrays.equals; only an exact match lets a
     * validation error be ignored when allowEviware is set.
     */
    private List eviwareCerts = new ArrayList();
    /**
     * Answers from confirmSelfSignedCertificate last for the life of this verifier, so each self-signed
     * certificate prompts at most once.
     */
    private Set approvedCerts = Collections.synchronizedSet(new HashSet());
    /**
     * Self-signed certificates declined once, or met with no approver; they are not offered again.
     */
    private Set rejectedCerts = Collections.synchronizedSet(new HashSet());
    /**
     * A chain that passes only the fallback is accepted without a prompt if any of its
     * certificates is here; a signing certificate the user confirms is added.
     */
    private Set trustedCerts = Collections.synchronizedSet(new HashSet());
    private Set skippedCerts = Collections.synchronizedSet(new HashSet());
    /**
     * May be null; then no prompt is shown and every case that needs approval fails.
     */
    private LaunchUiCallbacks approver;

    /**
     * Any failure while loading a resource or store escapes unchecked through sneakyThrow, so the
     * constructor does not return a partly loaded verifier.
     */
    JarVerifier(LaunchUiCallbacks approver) {
        try {
            this.approver = approver;
            // An already registered BC provider is reused; otherwise a new one is added to the
            // JVM-wide provider list, which later Security lookups also see.
            this.provider = Security.getProvider("BC");
            if (this.provider == null) {
                this.provider = new BouncyCastleProvider();
                Security.addProvider(this.provider);
            }

            this.solvelixCerts.put("solvelix-corporation-2012", loadCertificate("Solvelix_Corporation_2012.pem"));
            this.solvelixCerts.put("solvelix-llc-2016", loadCertificate("Solvelix_LLC_2016.pem"));
            this.solvelixCerts.put("solvelix-llc-2019", loadCertificate("Solvelix_LLC_2019.pem"));
            this.solvelixCerts.put("nextgen-healthcare-2021", loadCertificate("Nextgen_Healthcare_2021.pem"));
            this.solvelixCerts.put("nextgen-healthcare-2023", loadCertificate("Nextgen_Healthcare_2023.pem"));
            this.digicertCerts.put("digicert-2026", loadCertificate("DigiCert_Assured_ID_Code_Signing_CA-1_2026.pem"));
            this.digicertCerts.put("digicert-2028", loadCertificate("DigiCert_SHA2_Assured_ID_Code_Signing_CA_2028.pem"));
            this.digicertCerts.put("digicert-root-2031", loadCertificate("DigiCert_Assured_ID_Root_CA_2031.pem"));
            this.digicertCerts.put("utn-2019", loadCertificate("UTN_USERFirst_Object_CA_2019.pem"));
            this.digicertCerts.put("sectigo-2030", loadCertificate("Sectigo_RSA_Code_Signing_CA_2030.pem"));
            this.digicertCerts.put("usertrust-2028", loadCertificate("USERTrust_RSA_Certification_Authority_2028.pem"));
            this.digicertCerts.put("aaa-2028", loadCertificate("AAA_Certificate_Services_2028.pem"));
            this.jceCerts.put("jce-code-signing-ca-2020", loadCertificate("JCE_Code_Signing_CA_2020.pem"));
            this.jceCerts.put("jce-code-signing-ca-2030", loadCertificate("JCE_Code_Signing_CA_2030.pem"));
            KeyStore cacerts = loadCacerts();
            Enumeration e = cacerts.aliases();

            String alias;
            while(e.hasMoreElements()) {
                alias = (String)e.nextElement();
                this.installedCerts.put(alias, (X509Certificate)cacerts.getCertificate(alias));
            }

            // Certificates in this store need no confirmUntrustedCertificate prompt when a chain passes only
            // through the fallback validation.
            KeyStore trustStore = TrustStoreLoader.loadTrustStore();
            Enumeration trustAliases = trustStore.aliases();

            while(trustAliases.hasMoreElements()) {
                alias = (String)trustAliases.nextElement();
                this.trustedCerts.add((X509Certificate)trustStore.getCertificate(alias));
            }

            // The values come from installedCerts, so these aliases must exist in the bundled
            // cacerts.jks or the entries are null.
            this.dodCerts.put("dod_root_ca_2", this.installedCerts.get("dod_root_ca_2"));
            this.dodCerts.put("dod_root_ca_3", this.installedCerts.get("dod_root_ca_3"));
            this.dodCerts.put("dod_root_ca_4", this.installedCerts.get("dod_root_ca_4"));
            this.dodCerts.put("dod_root_ca_5", this.installedCerts.get("dod_root_ca_5"));
            // Aliases from later groups replace earlier entries with the same alias, so
            // installedCerts wins any clash; PKIXParameters throws if the store ends up with no
            // trusted certificate.
            KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
            roots.load(null, null);
            loadCertificates(roots, this.solvelixCerts);
            loadCertificates(roots, this.digicertCerts);
            loadCertificates(roots, this.jceCerts);
            loadCertificates(roots, this.installedCerts);
            this.pkixParams = new PKIXParameters(roots);
            // These lists are not trust anchors; verifySigner only compares chains against them.
            this.bouncyCastleCerts.add(loadCertificate("Bouncy_Castle_2013.pem"));
            this.bouncyCastleCerts.add(loadCertificate("Bouncy_Castle_2017.pem"));
            this.bouncyCastleCerts.add(loadCertificate("Bouncy_Castle_2020.pem"));
            this.bouncyCastleCerts.add(loadCertificate("Bouncy_Castle_RSA2048_2022.pem"));
            this.eviwareCerts.add(loadCertificate("Eviware_2012.pem"));
            this.eviwareCerts.add(loadCertificate("VeriSign_Class3_CodeSigning_2019.pem"));
            this.eviwareCerts.add(loadCertificate("VeriSign_Class3_Primary_2028.pem"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * allowEviware is passed through to verifySigner; the first failure surfaces unchecked as a
     * SignatureVerificationException.
     */
    final void verifyJar(final File jarFile, final boolean allowEviware) {
        try {
            // Large JARs are verified in parallel, each task covering a slice of the entries
            if (jarFile.length() > 5242880L) {
                JarFile file = null;
                ExecutorService executorService = null;
                try {
                    // Opened without verification only to count entries; each slice opens its own
                    // verifying JarFile.
                    file = new JarFile(jarFile, false);
                    int count = 0;

                    for(Enumeration entries = file.entries(); entries.hasMoreElements(); ++count) {
                        entries.nextElement();
                    }

                    final int totalEntries = count;
                    List futures = new ArrayList();
                    // There are no core threads and the queue is synchronous, so each of the ten
                    // submissions gets its own thread under the maximum of ten.
                    executorService = new ThreadPoolExecutor(0, 10, 60, TimeUnit.SECONDS, new SynchronousQueue());

                    for(int j = 0; j < 10; ++j) {
                        final int index = j;
                        futures.add(executorService.submit(new Callable<Void>() {
                            public Void call() throws Exception {
                                // With 103 entries the slice size is 10: tasks 0 to 8 start at 0,
                                // 10, …, 80 and take 10 each, and task 9 starts at 90 with no
                                // limit, taking the last 13. Below ten entries the size is 0,
                                // which verifyEntries reads as no limit, so every task walks the
                                // whole file.
                                int start = totalEntries / 10 * index;
                                int limit = index == 10 - 1 ? -1 : totalEntries / 10;
                                JarVerifier.this.verifyEntries(jarFile, start, limit, allowEviware);
                                return null;
                            }
                        }));
                    }

                    // Futures are awaited in submit order, so the error reported is the one from
                    // the lowest-numbered failing slice, even if a later slice failed first.
                    Iterator futureIterator = futures.iterator();

                    while(futureIterator.hasNext()) {
                        Future future = (Future)futureIterator.next();

                        try {
                            future.get();
                        } catch (Exception e) {
                            CrlEntry.propagateInterrupt(e);
                            CrlEntry.propagateInterrupt(e.getCause());
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    throw new SignatureVerificationException(e);
                } finally {
                    if (executorService != null) {
                        // shutdownNow interrupts slices still running after a failure, then the
                        // counting JarFile is closed.
                        executorService.shutdownNow();
                    }
                    IOUtils.closeQuietly(file);
                }
            } else {
                this.verifyEntries(jarFile, 0, -1, allowEviware);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Entries are numbered from 1 in enumeration order, and those numbered fileIndex+1 through
     * fileIndex+count are checked; a count of zero or below means up to the last entry. Every
     * failure, including a missing manifest, leaves as SignatureVerificationException.
     */
    private void verifyEntries(File jarFile, int fileIndex, int count, boolean allowEviware) throws SignatureVerificationException {
        try {
            this.logger.debug("Verifying signatures for file: " + jarFile.getCanonicalPath());
            // Opened with verification on, so reading an entry checks its bytes against the signed
            // digests, and a mismatch throws SecurityException from read.
            JarFile jar = new JarFile(jarFile, true);

            try {
                if (jar.getManifest() == null) {
                    throw new Exception("No manifest found in JAR file " + jarFile.getName());
                } else {
                    Enumeration entries = jar.entries();
                    int index = 0;

                    // The nested loops make a single pass: the innermost advances and skips
                    // entries before the slice, directories are logged and passed over, and each
                    // remaining entry is read and checked before the next.
                    while(true) {
                        JarEntry entry;
                        do {
                            do {
                                do {
                                    if (!entries.hasMoreElements()) {
                                        return;
                                    }

                                    entry = (JarEntry)entries.nextElement();
                                    ++index;
                                    // With fileIndex 10 and count 10, entries 11 to 20 are
                                    // checked, and reading stops on reaching entry 21.
                                    if (count > 0 && index > fileIndex + count) {
                                        return;
                                    }
                                } while(index <= fileIndex);

                                if (!entry.isDirectory()) {
                                    this.logger.trace("Processing entry: " + entry.getName());
                                    InputStream in = null;

                                    try {
                                        in = jar.getInputStream(entry);
                                        byte[] buffer = new byte[16384];

                                        // The entry must be read completely before its code signers are available
                                        while(in.read(buffer) != -1) {
                                        }

                                        IOUtils.closeQuietly(in);
                                        CodeSigner[] codeSigners = entry.getCodeSigners();
                                        if (ArrayUtils.isNotEmpty(codeSigners)) {
                                            for (CodeSigner cSigner : codeSigners) {
                                                this.verifySigner(jarFile.getName(), cSigner, allowEviware);
                                            }
                                        } else if (!StringUtils.startsWith(entry.getName(), "META-INF/") || !StringUtils.endsWithAny(entry.getName(), new CharSequence[]{".SF", ".RSA", ".DSA", ".EC"})) {
                                            throw new Exception("Entry \"" + entry.getName() + "\" in JAR file " + jarFile.getName() + " has no code signers.");
                                        } else {
                                            this.logger.trace("Ignoring lack of code signers for entry: " + entry.getName());
                                        }
                                    } catch (Throwable e) {
                                        // This catch also wraps the no-code-signers exception
                                        // thrown just above, so every entry error carries the
                                        // entry and JAR names.
                                        throw new Exception("Error verifying entry \"" + entry.getName() + "\" in JAR file " + jarFile.getName(), e);
                                    } finally {
                                        IOUtils.closeQuietly(in);
                                    }
                                } else {
                                    this.logger.trace("Skipping directory entry: " + entry.getName());
                                }
                            } while(index <= fileIndex);
                        } while(entry.isDirectory());
                    }
                }
            } finally {
                IOUtils.closeQuietly(jar);
            }
        } catch (Exception e) {
            throw new SignatureVerificationException(e);
        }
    }

    /**
     * Returns normally only when the chain validates by one of the routes below and both
     * revocation passes succeed, and only then caches the signer; when every route fails, it
     * throws the first validation error.
     */
    private void verifySigner(String jarFileName, CodeSigner cSigner, boolean allowEviware) throws Exception {
        if (!this.verifiedSigners.contains(cSigner)) {
            this.logger.trace("Validating new code signer: " + cSigner);
            // certChain[0] is the signing certificate, and the last element is the top of the
            // chain as the signer supplied it.
            X509Certificate[] certChain = new X509Certificate[cSigner.getSignerCertPath().getCertificates().size()];

            for(int i = 0; i < cSigner.getSignerCertPath().getCertificates().size(); ++i) {
                certChain[i] = (X509Certificate)cSigner.getSignerCertPath().getCertificates().get(i);
            }

            Timestamp timestamp = cSigner.getTimestamp();
            if (timestamp == null) {
                X509Certificate signingCert = certChain[0];
                boolean isBouncyCastleCert = false;
                Iterator iterator = this.bouncyCastleCerts.iterator();

                while(iterator.hasNext()) {
                    X509Certificate bouncyCastleCert = (X509Certificate)iterator.next();
                    if (signingCert.equals(bouncyCastleCert)) {
                        isBouncyCastleCert = true;
                        break;
                    }
                }

                // Untimestamped Bouncy Castle signatures are validated as of the certificate's expiry date
                if (isBouncyCastleCert) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Date timestampDate = certChain[0].getNotAfter();
                    // Timestamp requires a signer CertPath, so an empty one is given; only the
                    // date is used later, by createParameters.
                    timestamp = new Timestamp(timestampDate, cf.generateCertPath(new ArrayList()));
                }
            }

            PKIXBuilderParameters params = null;
            boolean selfSigned = false;
            // Only a single certificate whose subject equals its issuer counts; a longer chain
            // ending in a self-signed root does not.
            if (certChain.length == 1 && Objects.equals(certChain[0].getSubjectX500Principal(), certChain[0].getIssuerX500Principal())) {
                selfSigned = true;
                if (!this.rejectedCerts.contains(certChain[0])) {
                    boolean approved;
                    if (this.approvedCerts.contains(certChain[0])) {
                        approved = true;
                    } else {
                        // With no approver the answer is false, and it is remembered in
                        // rejectedCerts like a refusal.
                        approved = this.approver != null && this.approver.confirmSelfSignedCertificate(jarFileName, certChain[0]);
                        if (approved) {
                            this.approvedCerts.add(certChain[0]);
                        } else {
                            this.rejectedCerts.add(certChain[0]);
                        }
                    }

                    if (approved) {
                        // The approved certificate becomes the only trust anchor for this
                        // validation.
                        KeyStore selfSignedStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        selfSignedStore.load(null, null);
                        selfSignedStore.setCertificateEntry("cert", certChain[0]);
                        params = createParameters(timestamp, selfSignedStore);
                    }
                }
            }

            if (!selfSigned) {
                // Every signing certificate except a self-signed one must carry the code-signing
                // extended key usage or the matching Netscape type, or this throws before
                // validation.
                checkCodeSigningCert(certChain[0]);
            }

            boolean sawSolvelix = false;
            if (params == null) {
                for (X509Certificate cert : certChain) {
                    // If any certificate in the chain is one of solvelixCerts, the anchors are
                    // solvelixCerts, digicertCerts and jceCerts. sawSolvelix then rules out the fallback
                    // below.
                    if (this.solvelixCerts.containsValue(cert)) {
                        sawSolvelix = true;
                        params = this.buildParameters(timestamp, true, true, false);
                        break;
                    }
                }
            }

            // The default anchors are jceCerts alone; a rejected self-signed certificate is also
            // validated here, and if that fails it gets no fallback, since selfSigned stays true.
            if (params == null) {
                params = this.buildParameters(timestamp, false, false, false);
            }

            CertPathValidator validator = CertPathValidator.getInstance("PKIX", this.provider);

            try {
                validator.validate(cSigner.getSignerCertPath(), params);
            } catch (CertPathValidatorException validationError) {
                // The whole chain must equal eviwareCerts element by element; the error is then
                // only logged, and the signer goes on to the revocation checks.
                if (allowEviware && Arrays.equals(certChain, this.eviwareCerts.toArray())) {
                    this.logger.info("Ignoring code signer validation error for Eviware cert: " + certChain[0].getSubjectX500Principal().toString(), validationError);
                } else if (!selfSigned && !sawSolvelix && !this.skippedCerts.contains(certChain[0])) {
                    // Retry against the bundled CA certificates, which then require explicit trust
                    params = this.buildParameters(timestamp, false, false, true);

                    try {
                        try {
                            validator.validate(cSigner.getSignerCertPath(), params);
                        } catch (CertPathValidatorException retryError) {
                            // Path rebuilding is tried only for chains of three or more
                            // certificates that end in one of the dodCerts roots; a
                            // CertPathBuilderException from rebuildCertPath escapes as itself, not
                            // as the first error.
                            if (certChain.length < 3 || !this.dodCerts.containsValue(certChain[certChain.length - 1])) {
                                throw validationError;
                            }

                            validator.validate(this.rebuildCertPath(cSigner.getSignerCertPath()), params);
                        }

                        // A chain that got here validated only against the wider anchors, so it
                        // needs a certificate from trustedCerts or the user's consent.
                        boolean trustedCert = false;
                        for (X509Certificate cert : certChain) {
                            if (this.trustedCerts.contains(cert)) {
                                trustedCert = true;
                                break;
                            }
                        }

                        if (!trustedCert) {
                            if (this.approver == null || !this.approver.confirmUntrustedCertificate(jarFileName, certChain[0])) {
                                throw validationError;
                            }

                            // Only the signing certificate is recorded, so a later chain with the
                            // same signing certificate skips the prompt.
                            this.trustedCerts.add(certChain[0]);
                        }
                    } catch (CertPathValidatorException fallbackError) {
                        // Any validation error in the fallback is replaced by the first error, so
                        // the caller sees why the primary anchors failed.
                        throw validationError;
                    }
                } else {
                    throw validationError;
                }
            }

            // Revocation runs only after some route accepted the chain, the Eviware case included,
            // and always uses pkixParams rather than the anchors chosen above.
            checkRevocation(certChain, this.pkixParams);
            checkChainConstraints(certChain, this.pkixParams);
            this.verifiedSigners.add(cSigner);
        }
    }

    /**
     * Returns when either extension accepts the certificate and throws otherwise; errors while
     * reading either extension are swallowed, so an unreadable extension counts as absent.
     */
    private static void checkCodeSigningCert(X509Certificate cert) {
        try {
            try {
                ExtendedKeyUsage extUsage = JavaHomeInspector.getExtendedKeyUsage(cert);
                if (extUsage != null && extUsage.getUsages() != null) {
                    for (KeyPurposeId usage : extUsage.getUsages()) {
                        if (KeyPurposeId.id_kp_codeSigning.equals(usage)) {
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                ASN1Primitive parsedNetscapeCertType = JavaHomeInspector.getParsedExtension(cert, MiscObjectIdentifiers.netscapeCertType);
                // The Netscape type must encode exactly like NetscapeCertType(16), so a
                // certificate with that bit plus any other bit does not match.
                if (parsedNetscapeCertType != null && Arrays.equals(parsedNetscapeCertType.getEncoded(), (new NetscapeCertType(16)).getEncoded())) {
                    return;
                }
            } catch (Exception ignored) {
            }

            throw new Exception("Certificate " + cert.getSubjectX500Principal() + " does not have required code signing extension.");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * jceCerts is always loaded, so the store is never empty; the flags add the other groups, and
     * a later group replaces an earlier entry with the same alias.
     */
    private PKIXBuilderParameters buildParameters(Timestamp timestamp, boolean includeSolvelix, boolean includeDigicert, boolean includeInstalledCerts) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        if (includeSolvelix) {
            loadCertificates(keyStore, this.solvelixCerts);
        }

        if (includeDigicert) {
            loadCertificates(keyStore, this.digicertCerts);
        }

        loadCertificates(keyStore, this.jceCerts);
        if (includeInstalledCerts) {
            loadCertificates(keyStore, this.installedCerts);
        }

        return createParameters(timestamp, keyStore);
    }

    private static PKIXBuilderParameters createParameters(Timestamp timestamp, KeyStore keyStore) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException {
        // Every certificate in the store becomes a trust anchor, with no constraint on the target.
        PKIXBuilderParameters params = new PKIXBuilderParameters(keyStore, (CertSelector)null);
        // Revocation is off here because verifySigner runs its own revocation passes after
        // validation.
        params.setRevocationEnabled(false);
        params.setMaxPathLength(20);
        Collection certList = new HashSet();
        Enumeration e = keyStore.aliases();

        while(e.hasMoreElements()) {
            String alias = (String)e.nextElement();
            certList.add((X509Certificate)keyStore.getCertificate(alias));
        }

        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList)));
        // With no timestamp the date stays at its default, the current time; with one, the chain
        // is judged as of the signing time, so an expired certificate can still pass.
        if (timestamp != null) {
            params.setDate(timestamp.getTimestamp());
        }

        return params;
    }

    /**
     * For a chain [leaf, intermediate, root] the checker sees [root], then [intermediate, root],
     * then the full chain, so the top is checked before what it issued.
     */
    private static void checkRevocation(X509Certificate[] certChain, PKIXParameters pkixParams) throws RevocationException {
        OcspChecker ocspChecker = new OcspChecker();

        for(int i = certChain.length - 1; i >= 0; --i) {
            ocspChecker.checkRevocation(Arrays.copyOfRange(certChain, i, certChain.length), pkixParams, false, null, false);
        }

    }

    private static void checkChainConstraints(X509Certificate[] certChain, PKIXParameters pkixParams) {
        for(int i = 0; i < certChain.length; ++i) {
            // Each certificate is paired with the next one as its issuer, and the last with
            // itself; for [leaf, intermediate, root] the pairs are (leaf, intermediate),
            // (intermediate, root) and (root, root).
            X509Certificate issuerCert = i == certChain.length - 1 ? certChain[i] : certChain[i + 1];
            CrlRevocationChecker.getInstance().checkRevocation(certChain[i], issuerCert, pkixParams);
        }

    }

    /**
     * Writes each entry under its map key, replacing any entry the store already has under that
     * alias.
     */
    private static void loadCertificates(KeyStore keyStore, Map certificates) {
        try {
            Iterator iterator = certificates.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                keyStore.setCertificateEntry((String)entry.getKey(), (Certificate)entry.getValue());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    private static KeyStore loadCacerts() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // The resource is looked up relative to this class's package; if it is absent the
            // stream is null, and load then gives an empty store.
            InputStream in = JarVerifier.class.getResourceAsStream("cacerts.jks");

            try {
                ks.load(in, "changeit".toCharArray());
            } finally {
                IOUtils.closeQuietly(in);
            }
            return ks;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads one certificate resource from this class's package; the stream is closed even when
     * parsing fails, and any failure escapes unchecked.
     */
    private static X509Certificate loadCertificate(String certFileName) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream in = JarVerifier.class.getResourceAsStream(certFileName);

            try {
                return (X509Certificate)cf.generateCertificate(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The last supplied certificate is the only anchor and the first is the target, and the
     * builder links them using only the remaining supplied certificates, in whatever order fits.
     * PKIX builder results leave out the anchor, so validating the returned path needs that root
     * among the anchors of the parameters used.
     */
    private CertPath rebuildCertPath(CertPath certPath) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathBuilderException {
        List origList = certPath.getCertificates();
        HashSet trustAnchors = new HashSet();
        trustAnchors.add(new TrustAnchor((X509Certificate)origList.get(origList.size() - 1), null));
        X509CertSelector endCertSelector = new X509CertSelector();
        endCertSelector.setCertificate((X509Certificate)origList.get(0));
        endCertSelector.setSubject(((X509Certificate)origList.get(0)).getSubjectX500Principal());
        PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, endCertSelector);
        Collection certList = new ArrayList();

        for(int i = origList.size() - 2; i >= 0; --i) {
            certList.add((X509Certificate)origList.get(i));
        }

        pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList)));
        pkixParams.setRevocationEnabled(false);
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", this.provider);
        CertPathBuilderResult builderResult = builder.build(pkixParams);
        return builderResult.getCertPath();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the original throwable unchanged; the RuntimeException return
        // type only lets callers write throw sneakyThrow(t) so the branch ends.
        throw (T) thrown;
    }
}
