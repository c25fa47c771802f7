package com.solvelix.connect.client.launcher;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tooltip;

/**
 * The JavaFX dialog's pane that overrides the create details button
 * method in order to inject the custom "always trust" checkbox.
 */
final class CertWarningDialogPane extends DialogPane
{

    /**
     * The dialog this pane belongs to
     */
    private UntrustedCertDialog warningTask;

    /**
     * Receives the checkbox selection
     */
    private Consumer trustConsumer;

    /**
     *
     * @param warningTask The dialog this pane belongs to.
     * @param trustConsumer Receives the checkbox selection whenever it changes.
     */
    CertWarningDialogPane(UntrustedCertDialog warningTask, Consumer trustConsumer)
    {
        this.warningTask = warningTask;
        this.trustConsumer = trustConsumer;
    }

    /**
     * Supplies the "always trust" checkbox in place of the default details button.
     * @return The checkbox to be used on the dialog box.
     */
    @Override
    protected final Node createDetailsButton()
    {
        CheckBox trustCheckbox = new CheckBox();
        trustCheckbox.setText( "Always trust this certificate" );
        trustCheckbox.setTooltip( new Tooltip( "If checked, this certificate will automatically be trusted"
                + " and you will no longer see this warning in the future for this certificate." ) );
        trustCheckbox.setOnAction(
            event -> trustConsumer.accept( trustCheckbox.isSelected() ) );
        return trustCheckbox;
    }

}
