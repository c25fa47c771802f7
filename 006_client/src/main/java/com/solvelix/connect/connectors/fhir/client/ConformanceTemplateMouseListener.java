/*
 * Opens a conformance statement dialog, seeded with the current template trimmed to empty, when
 * the mouse is released over the template field. If the dialog is confirmed, it stores the edited
 * text on the panel, enables saving and refreshes the summary shown in the field.
 */
package com.solvelix.connect.connectors.fhir.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.apache.commons.lang3.StringUtils;

final class ConformanceTemplateMouseListener extends MouseAdapter {

    private FhirListener listener;

    ConformanceTemplateMouseListener(FhirListener listener) {
        this.listener = listener;
    }

    @Override
    public final void mouseReleased(MouseEvent evt) {
        ConformanceStatementDialog dialog = new ConformanceStatementDialog(listener, StringUtils.trimToEmpty(listener.conformanceTemplate));
        // When the dialog is not confirmed, the template, the field text and the save state are
        // all left unchanged.
        if (dialog.isConfirmed()) {
            listener.parentFrame.setSaveEnabled(true);
            listener.conformanceTemplate = dialog.getText();
            listener.updateConformanceTemplateText();
        }
    }
}
