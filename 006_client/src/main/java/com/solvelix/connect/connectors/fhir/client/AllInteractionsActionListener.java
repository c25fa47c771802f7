/*
 * Applies the All box on the resource panel to every per-type interaction box. It then writes each
 * box's resulting selection into the resource table model for every selected row and enables
 * saving. It runs when the All box fires an action.
 */
package com.solvelix.connect.connectors.fhir.client;

import com.solvelix.connect.client.ui.components.SolvelixTriStateCheckBox;
import com.solvelix.connect.connectors.fhir.shared.FhirRestfulInteraction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AllInteractionsActionListener implements ActionListener {

    private FhirListener listener;

    AllInteractionsActionListener(FhirListener listener) {
        this.listener = listener;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        for (SolvelixTriStateCheckBox checkBox : listener.typeInteractionBoxes.values()) {
            checkBox.setState(listener.allInteractionsCheckBox.getState());
            checkBox.repaint();

            // The box text was set from interaction.toString() when FhirListener built the box, so
            // fromString maps it back to the same constant.
            FhirRestfulInteraction interaction = FhirRestfulInteraction.fromString(checkBox.getText());
            boolean selected = checkBox.isSelected();
            FhirResourceTableModel model = (FhirResourceTableModel) listener.resourceTable.getModel();

            // Selected view rows are passed straight to the model as model rows; that holds
            // because FhirListener turns table sorting off.
            for (int row : listener.resourceTable.getSelectedRows()) {
                model.setInteractionEnabled(row, interaction, selected);
            }

            listener.parentFrame.setSaveEnabled(true);
        }
    }
}
