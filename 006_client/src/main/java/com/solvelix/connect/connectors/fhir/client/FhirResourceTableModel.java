/*
 * Read-only table model listing every FhirResource, one row per enum constant in declaration
 * order. A second column summarises which type-level interactions the current
 * FhirResourceProperties leaves enabled. Edits go through setInteractionEnabled rather than
 * setValueAt; that call updates the properties object and repaints the changed row. setProperties
 * swaps in a whole new object and refreshes every row.
 */
package com.solvelix.connect.connectors.fhir.client;

import com.solvelix.connect.connectors.fhir.shared.FhirResource;
import com.solvelix.connect.connectors.fhir.shared.FhirResourceProperties;
import com.solvelix.connect.connectors.fhir.shared.FhirRestfulInteraction;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.collections4.CollectionUtils;

final class FhirResourceTableModel extends AbstractTableModel
{
    private String[] columnNames = new String[]
    { "Resource", "Interactions" };

    /* List view of FHIR resources */
    private List<FhirResource> resources = Arrays.asList(FhirResource.values());
    /**
     * The object is held by reference: getProperties returns this same instance, so changes made
     * through setInteractionEnabled are visible to any code that reads it.
     */
    private FhirResourceProperties properties = new FhirResourceProperties();

    /* constructor */
    public FhirResourceTableModel()
    {

    }

    public final FhirResourceProperties getProperties()
    {
        return properties;
    }

    public final void setProperties(FhirResourceProperties properties)
    {
        this.properties = properties;
        fireTableDataChanged();
    }

    public final int getRowCount()
    {
        return resources.size();
    }

    public final int getColumnCount()
    {
        return columnNames.length;
    }

    public final String getColumnName(int col)
    {
        return columnNames[col];
    }

    public final Class<?> getColumnClass(int col)
    {
        return Object.class;
    }

    public final boolean isCellEditable(int row, int col)
    {
        return false;
    }

    public final Object getValueAt(int row, int col)
    {
        FhirResource resource = resources.get(row);

        if (col == 0)
        {
            // Column 0 returns the enum constant itself rather than a string, so cell values can
            // be cast back to FhirResource.
            return resource;
        }
        else if (col == 1)
        {
            Set<FhirRestfulInteraction> disabledInteractions = this.properties.getDisabledInteractions(resource);

            // A null or empty disabled set means every interaction is enabled.
            if (CollectionUtils.isEmpty(disabledInteractions))
            {
                return "All interactions supported";
            }
            else if (disabledInteractions.containsAll(FhirRestfulInteraction.getTypeInteractions()))
            {
                // This case is reached when every type interaction is disabled; the check ignores
                // any disabled entries outside getTypeInteractions().
                return "<html><font color='gray'>No interactions supported</font></html>";
            }
            else
            {
                StringBuilder builder = new StringBuilder();
                String html = "<html>";

                builder.append(html);

                for (FhirRestfulInteraction interaction : FhirRestfulInteraction.getTypeInteractions())
                {
                    // Once any interaction has been appended, the builder is longer than the bare
                    // "<html>" prefix, so commas go between entries but never before the first.
                    // With type interactions X, Y, Z and Y disabled, the result is <html>X,<font
                    // color='gray'>Y</font>,Z</html>.
                    if (builder.length() > html.length())
                    {
                        builder.append(',');
                    }

                    if (disabledInteractions.contains(interaction))
                    {
                        builder.append("<font color='gray'>");
                        builder.append(interaction.toString());
                        builder.append("</font>");
                    }
                    else
                    {
                        builder.append(interaction.toString());
                    }
                }
                builder.append("</html>");

                return builder.toString();
            }
        }
        // Columns other than 0 and 1 have no value.
        return null;
    }

    /**
     * Cells are never editable, so normal table editing does not reach this method; changes go
     * through setInteractionEnabled instead.
     */
    public final void setValueAt(Object value, int row, int col)
    {

    }

    public final void setInteractionEnabled(int row, FhirRestfulInteraction interaction, boolean enabled)
    {
        this.properties.setInteractionEnabled(interaction, resources.get(row), enabled);
        // Only this row's summary changes, so only that row is repainted.
        fireTableRowsUpdated(row, row);
    }

    public final boolean isInteractionEnabled(int row, FhirRestfulInteraction interaction)
    {
        return this.properties.isInteractionEnabled(interaction, resources.get(row));
    }

}
