package com.solvelix.connect.connectors.fhir.client;

import com.solvelix.connect.connectors.fhir.shared.FhirResource;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.text.WordUtils;

final class ResourceCellRenderer extends DefaultTableCellRenderer
{
    /**
     * Instantiates the cell renderer.
     */
    ResourceCellRenderer()
    {

    }

    /**
     * Renders the cell
     *
     * @param table the table the cell belongs to
     * @param value the value of the cell
     * @param selected whether the cell is selected
     * @param focus whether the cell has focus
     * @param row the cell row
     * @param column the cell column
     * @return the rendered JLabel
     */

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column)
    {
        JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, value, selected, focus, row, column);

        if (value != null)
        {
            FhirResource resource = (FhirResource) (table.getValueAt(row, 0));
            String wrapped = WordUtils.wrap(resource.toString() + ": " + resource.getDescription(), 70, "<br/>", true);
            renderer.setToolTipText("<html><b>" + resource.toString() + ":</b> " + wrapped.substring(wrapped.indexOf(": ") + 2) + "</html>");
        }
        else
        {
            renderer.setToolTipText(null);
        }

        return renderer;
    }

}
