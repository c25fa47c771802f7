package com.solvelix.connect.client.launcher;

import java.security.cert.X509Certificate;

/**
 * Hooks the launch flow uses to report progress and ask the user, including whether to accept a
 * new or changed certificate.
 */
interface LaunchUiCallbacks {
    void setProgress(double progress);

    void setStatus(String status);

    void showMessage(String message, String title);

    void showWarning(String message);

    boolean confirm(String message);

    boolean confirmCertificate(String alias, X509Certificate certificate);

    boolean confirmCertificateChange(String alias, X509Certificate certificate);
}
