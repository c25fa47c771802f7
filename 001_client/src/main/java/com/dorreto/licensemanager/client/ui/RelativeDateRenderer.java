package com.dorreto.licensemanager.client.ui;

import com.dorreto.licensemanager.client.panel.LicenseDetailPanel;

import java.awt.Component;
import java.time.LocalDate;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a yyyy-MM-dd date as a phrase relative to today ("in 1 year 1 month", "3 days ago"), with
 * the date as tooltip. A value that is not such a date is shown as it is.
 */
public class RelativeDateRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        String text = value == null ? "" : value.toString();
        String relative = null;
        try {
            relative = LicenseDetailPanel.formatRelative(LocalDate.now(), LocalDate.parse(text));
        } catch (Exception e) {
            // Not a date: shown as it is.
        }
        super.getTableCellRendererComponent(table, relative == null ? text : relative, isSelected, hasFocus, row, column);
        setToolTipText(text.isEmpty() ? null : text);
        return this;
    }
}
