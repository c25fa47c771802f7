// Stand-in for the Solvelix Connect host: the Administrator's syntax-highlighting text area.
package com.solvelix.connect.client.ui.components.rsta;

import com.solvelix.connect.client.ui.PlatformUI;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class SolvelixRSyntaxTextArea extends RSyntaxTextArea {
    private boolean saveEnabled = true;

    public SolvelixRSyntaxTextArea(String syntaxStyle) {
        setSyntaxEditingStyle(syntaxStyle);
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    /**
     * Whether an edit here turns on the main window's Save.
     */
    public void setSaveEnabled(boolean saveEnabled) {
        this.saveEnabled = saveEnabled;
    }

    private void edited() {
        if (saveEnabled && PlatformUI.SOLVELIX_FRAME != null) {
            PlatformUI.SOLVELIX_FRAME.setSaveEnabled(true);
        }
    }
}
