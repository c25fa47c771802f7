/*
 * Shows a non-modal error alert, owned by the launcher window, saying that a JAR's digest did not
 * match and asking whether to continue. As a Callable it always returns null, so the user's NO or
 * YES reaches the caller only through the given listener on the alert's result.
 */
package com.solvelix.connect.client.launcher;

import java.util.concurrent.Callable;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

final class DigestWarningDialog implements Callable<Object> {
    
    private SolvelixClientLauncher launcher;
    private String jarName;
    private ChangeListener listener;

    DigestWarningDialog(SolvelixClientLauncher launcher, String jarName, ChangeListener listener) {
        this.launcher = launcher;
        this.jarName = jarName;
        this.listener = listener;
    }

    @Override
    public final Object call() {
        StringBuilder msg = new StringBuilder();
        msg.append("The JAR file ").append(jarName).append(" does not match the expected digest value.\n\n");
        msg.append("Allowing verification to proceed is a security risk. Do you want to proceed anyway?");
        
        Alert alert = new Alert(AlertType.ERROR, msg.toString(), new ButtonType[] { ButtonType.NO, ButtonType.YES });
        alert.setTitle("Security Warning");
        alert.setHeaderText("WARNING: Incorrect Digest Found");
        alert.initOwner(launcher.primaryStage);
        alert.show();
        // show() returns at once, so attaching the listener after it still catches the button the
        // user picks.
        alert.resultProperty().addListener(listener);
        
        return null;
    }
}
