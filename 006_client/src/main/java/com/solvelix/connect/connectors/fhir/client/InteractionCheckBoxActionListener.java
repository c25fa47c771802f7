/*
 * Applies a click on one per-resource interaction box to every selected row of the resource table,
 * then enables saving. One instance serves all the type boxes and finds the clicked box from the
 * event source.
 */
package com.solvelix.connect.connectors.fhir.client;

import com.solvelix.connect.connectors.fhir.shared.FhirRestfulInteraction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class InteractionCheckBoxActionListener implements ActionListener {

    private FhirListener listener;

    InteractionCheckBoxActionListener(FhirListener listener) {
        this.listener = listener;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        // The cast relies on the listener being attached only to check boxes, which is how
        // FhirListener uses it.
        JCheckBox checkBox = (JCheckBox) evt.getSource();

        FhirRestfulInteraction interaction = FhirRestfulInteraction.fromString(checkBox.getText());
        boolean selected = checkBox.isSelected();
        FhirResourceTableModel model = (FhirResourceTableModel) listener.resourceTable.getModel();

        // With no row selected the loop does nothing, yet saving is still enabled below.
        for (int row : listener.resourceTable.getSelectedRows()) {
            model.setInteractionEnabled(row, interaction, selected);
        }

        listener.parentFrame.setSaveEnabled(true);
    }
}
