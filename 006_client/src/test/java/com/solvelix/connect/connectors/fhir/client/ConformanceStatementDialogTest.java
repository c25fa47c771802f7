/*
 * Drives the conformance template dialog the way a user does: a click on the template field opens
 * it, the test edits its text and presses OK or Cancel. OK must store the text in the listener's
 * properties and enable saving, while Cancel must leave the stored text alone. Because the dialog
 * is modal, it is opened with invokeLater and found by polling windows from the test thread, and
 * every later step runs through invokeAndWait on the Swing thread.
 */
package com.solvelix.connect.connectors.fhir.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.connectors.fhir.shared.FhirReceiverProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.junit.jupiter.api.Test;

/** Runs on a display (xvfb-run in CI). */
class ConformanceStatementDialogTest {

    @Test
    void okStoresTheEditedTemplate() throws Exception {
        AtomicReference<FhirListener> panel = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The shared frame field must be set before the panel is made, and the save flag
            // checked below is read from it.
            PlatformUI.SOLVELIX_FRAME = new Frame();
            panel.set(new FhirListener());
            // Loading the defaults gives the panel properties for the dialog to read and write.
            panel.get().setProperties(panel.get().getDefaults());
        });
        String json = "{\"resourceType\": \"Conformance\"}";

        ConformanceStatementDialog dialog = open(panel.get());
        SwingUtilities.invokeAndWait(() -> dialog.textPane.setText(json));
        // The style follows the text after a short delay.
        for (int i = 0; i < 50 && !SyntaxConstants.SYNTAX_STYLE_JSON.equals(dialog.textPane.getTextArea().getSyntaxEditingStyle()); i++) {
            Thread.sleep(100);
        }
        assertEquals(SyntaxConstants.SYNTAX_STYLE_JSON, dialog.textPane.getTextArea().getSyntaxEditingStyle());
        click(dialog, "OK");
        assertEquals(json, ((FhirReceiverProperties) panel.get().getProperties()).getConformanceTemplate());
        // Storing the template through OK also marks the shared frame as changed.
        assertTrue(PlatformUI.SOLVELIX_FRAME.isSaveEnabled());

        ConformanceStatementDialog cancelled = open(panel.get());
        // A fresh dialog shows the template stored by OK.
        assertEquals(json, cancelled.getText());
        SwingUtilities.invokeAndWait(() -> cancelled.textPane.setText("<Conformance/>"));
        click(cancelled, "Cancel");
        assertEquals(json, ((FhirReceiverProperties) panel.get().getProperties()).getConformanceTemplate());
    }

    /** Clicks the template field as the user does; the modal dialog shows and the test waits for it. */
    private static ConformanceStatementDialog open(FhirListener panel) throws Exception {
        // invokeLater, not invokeAndWait: the modal dialog blocks the call until it closes, which
        // would stall the test thread. The mouse event passed is null.
        SwingUtilities.invokeLater(() -> new ConformanceTemplateMouseListener(panel).mouseReleased(null));
        // Checks open windows every 100 ms for up to about ten seconds.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof ConformanceStatementDialog && window.isShowing()) {
                    return (ConformanceStatementDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("dialog not shown");
    }

    private static void click(ConformanceStatementDialog dialog, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(dialog, text).doClick());
        // The listener's code after the dialog runs once the modal loop ends.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Depth-first search through nested containers; returns the first button whose text matches,
     * or null.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton button = button((Container) component, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
