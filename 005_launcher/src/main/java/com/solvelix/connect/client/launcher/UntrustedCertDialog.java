package com.solvelix.connect.client.launcher;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * A warning dialog box displayed when a non-standard certificate is found.
 */
final class UntrustedCertDialog implements Callable
{

    /**
     * Context launcher window
     */
    private SolvelixClientLauncher launcher;

    /**
     * The certificate JAR file path
     */
    private String jarPath;

    /**
     * The certificate
     */
    private X509Certificate certificate;

    /**
     * Set to the state of the "Always trust this certificate" checkbox
     */
    final AtomicBoolean trustAnswer;

    /**
     * The listener added to the dialog box's result property.
     */
    private ChangeListener resultListener;

    /**
     * Class constructor
     * @param launcher The launcher class which wraps the main class
     * @param jarPath The path to the local jar file that is being checked
     * @param certificate The certificate from the JAR.
     * @param trustAnswer The value holder for the "always trust" checkbox state
     * @param resultListener The listener that will process yes/no answer
     */
    UntrustedCertDialog(SolvelixClientLauncher launcher,String jarPath,X509Certificate certificate,AtomicBoolean trustAnswer,ChangeListener resultListener)
    {
        this.launcher = launcher;
        this.jarPath = jarPath;
        this.certificate = certificate;
        this.trustAnswer = trustAnswer;
        this.resultListener = resultListener;
    }

    /**
     * Shows the certificate warning to the user with a yes/no choice and an
     * "always trust" checkbox. The checkbox state is written to trustAnswer and
     * the yes/no answer is passed to the result listener.
     * @return always null
     */
    @Override
    public final Object call()
    {
        StringBuilder contentText = new StringBuilder();
        contentText.append("The JAR file ").append(jarPath).append(" contains entries signed by the following certificate:\n\n");
        contentText.append(certificate.getSubjectX500Principal().toString()).append("\n\n");
        contentText.append("This certificate is valid and is properly signed by a Certificate Authority, but is not an official NextGen Healthcare certificate.");
        contentText.append(" This may be a certificate used by a third-party non-NextGen extension.");
        contentText.append("\n\nDo you want to proceed anyway?");
        Alert certWarningAlert = new Alert(Alert.AlertType.WARNING, contentText.toString(),
                new ButtonType[]{ButtonType.NO, ButtonType.YES});
        TrustChoiceHandler trustChoiceHandler = new TrustChoiceHandler(this);
        certWarningAlert.getDialogPane().applyCss();
        Node warningGraphic = certWarningAlert.getDialogPane().getGraphic();
        certWarningAlert.setDialogPane(new CertWarningDialogPane(this,trustChoiceHandler));
        certWarningAlert.getDialogPane().getButtonTypes().addAll(new ButtonType[] { ButtonType.NO, ButtonType.YES });
        certWarningAlert.getDialogPane().setContentText(contentText.toString());
        certWarningAlert.getDialogPane().setExpandableContent(new Group());
        certWarningAlert.getDialogPane().setExpanded(true);
        certWarningAlert.getDialogPane().setGraphic(warningGraphic);
        certWarningAlert.setTitle("Security Warning");
        certWarningAlert.setHeaderText("WARNING: Non-Standard Certificate Found");
        certWarningAlert.initOwner(launcher.primaryStage);
        certWarningAlert.show();
        certWarningAlert.resultProperty().addListener(this.resultListener);
        return null;
    }
}
