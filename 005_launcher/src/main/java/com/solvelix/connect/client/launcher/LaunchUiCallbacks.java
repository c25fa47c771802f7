/*
 * Callbacks through which launch code reports progress and keyed status text, and asks whether to
 * continue after a digest mismatch or certificate problem.
 */
package com.solvelix.connect.client.launcher;

import java.security.cert.X509Certificate;

interface LaunchUiCallbacks {
    void setProgress(double progress);

    void setStatus(String status);

    void putStatus(String key, String status);

    void removeStatus(String key);

    boolean confirmIncorrectDigest(String filename) throws Exception;

    boolean confirmSelfSignedCertificate(String filename, X509Certificate certificate) throws Exception;

    boolean confirmUntrustedCertificate(String filename, X509Certificate certificate) throws Exception;
}
