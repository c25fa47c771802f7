/*
 * Re-syncs the tri-state interaction boxes with the table whenever the row selection changes. For
 * each type interaction, the box is checked if the first selected row enables it and unchecked if
 * not, then marked partial at the first row that disagrees. The All box is then set from whether
 * any enabled and any disabled value was seen across all interactions.
 */
package com.solvelix.connect.connectors.fhir.client;

import com.solvelix.connect.client.ui.components.SolvelixTriStateCheckBox;
import com.solvelix.connect.connectors.fhir.shared.FhirRestfulInteraction;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ResourceSelectionListener implements ListSelectionListener {

    private FhirListener listener;

    ResourceSelectionListener(FhirListener listener) {
        this.listener = listener;
    }

    @Override
    public final void valueChanged(ListSelectionEvent evt) {
        FhirResourceTableModel model = (FhirResourceTableModel) listener.resourceTable.getModel();
        boolean foundSelected = false;
        boolean foundDeselected = false;

        for (FhirRestfulInteraction interaction : FhirRestfulInteraction.getTypeInteractions()) {
            SolvelixTriStateCheckBox checkBox = listener.typeInteractionBoxes.get(interaction);

            // The first row sets the box state outright, and later rows are compared against it.
            boolean first = true;
            for (int row : listener.resourceTable.getSelectedRows()) {
                boolean selected = model.isInteractionEnabled(row, interaction);

                if (selected) {
                    foundSelected = true;
                } else {
                    foundDeselected = true;
                }

                if (first) {
                    checkBox.setState(selected ? SolvelixTriStateCheckBox.CHECKED : SolvelixTriStateCheckBox.UNCHECKED);
                    first = false;
                } else if (checkBox.isSelected() != selected) {
                    checkBox.setState(SolvelixTriStateCheckBox.PARTIAL);
                    break;
                }
            }
        }

        // With no rows selected neither flag is set, so the All box and every type box keep their
        // previous states.
        if (foundSelected && foundDeselected) {
            listener.allInteractionsCheckBox.setState(SolvelixTriStateCheckBox.PARTIAL);
        } else if (foundSelected) {
            listener.allInteractionsCheckBox.setState(SolvelixTriStateCheckBox.CHECKED);
        } else if (foundDeselected) {
            listener.allInteractionsCheckBox.setState(SolvelixTriStateCheckBox.UNCHECKED);
        }
    }
}
