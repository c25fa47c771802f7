/*
 * Warns, in a non-modal error alert owned by the launcher window, that a JAR has entries signed by
 * a self-signed certificate, names that certificate's subject, and asks whether to continue. The
 * user's NO or YES reaches the caller only through the given listener on the alert's result; call
 * itself always returns null.
 */
package com.solvelix.connect.client.launcher;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

final class SelfSignedWarningDialog implements Callable<Object> {

    private SolvelixClientLauncher launcher;
    private String jarName;
    private X509Certificate certificate;
    private ChangeListener listener;

    SelfSignedWarningDialog(SolvelixClientLauncher launcher, String jarName, X509Certificate certificate, ChangeListener listener) {
        this.launcher = launcher;
        this.jarName = jarName;
        this.certificate = certificate;
        this.listener = listener;
    }

    @Override
    public final Object call() {
        StringBuilder msg = new StringBuilder();
        msg.append("The JAR file ").append(jarName).append(" contains entries signed by the following self-signed certificate:\n\n");
        msg.append(certificate.getSubjectX500Principal().toString()).append("\n\n");
        msg.append("Allowing verification to proceed is a security risk. Do you want to proceed anyway?");
        
        Alert alert = new Alert(AlertType.ERROR, msg.toString(), new ButtonType[] { ButtonType.NO, ButtonType.YES });
        alert.setTitle("Security Warning");
        alert.setHeaderText("WARNING: Self-Signed Certificate Found");
        alert.initOwner(launcher.primaryStage);
        // show() does not block, so the listener added just after it still receives the answer.
        alert.show();
        alert.resultProperty().addListener(listener);
        
        return null;
    }
}
