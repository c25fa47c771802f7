/*
 * Renders a client-side LicenseStatus cell as its label in bold, colored by colorFor and explained
 * by tooltipFor. Both static helpers can also be used outside a table. A value that is not a
 * LicenseStatus is shown as its own text, in gray when the row is not selected, with an empty
 * tooltip string.
 */
package com.dorreto.licensemanager.client.ui;

import com.dorreto.licensemanager.client.model.LicenseStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a {@link LicenseStatus} as its label in the status color, with the explanation as tooltip.
 */
public class StatusBadgeRenderer extends DefaultTableCellRenderer {

    private static final Color GREEN = new Color(0x2E7D32);
    private static final Color AMBER = new Color(0xB26A00);
    private static final Color RED = new Color(0xC62828);

    public static Color colorFor(LicenseStatus status) {
        if (status == null) {
            return Color.GRAY;
        }
        // Only VALID and EXPIRING_SOON escape red. Every other constant falls to the default,
        // including any constant added to the enum later.
        switch (status) {
            case VALID:
                return GREEN;
            case EXPIRING_SOON:
                return AMBER;
            default:
                return RED;
        }
    }

    public static String tooltipFor(LicenseStatus status) {
        if (status == null) {
            return "";
        }
        // Each constant not named here, including any added later, gets the unreadable-expiry text
        // from the default branch.
        switch (status) {
            case VALID:
                return "The license is valid for this server.";
            case EXPIRING_SOON:
                // The day count comes from the enum's threshold constant, so the text follows that
                // constant if it changes.
                return "The license expires within " + LicenseStatus.EXPIRING_THRESHOLD_DAYS + " days.";
            case EXPIRED:
                return "The license has expired.";
            case WRONG_SERVER:
                return "The license does not list this server's ID.";
            default:
                return "The license's expiry date cannot be read.";
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        LicenseStatus status = value instanceof LicenseStatus ? (LicenseStatus) value : null;
        // The default renderer receives either the status's label or, for any other value, the raw
        // value, whose text it shows.
        super.getTableCellRendererComponent(table, status == null ? value : status.getLabel(),
                isSelected, hasFocus, row, column);
        setFont(getFont().deriveFont(Font.BOLD));
        // Selected rows keep the selection foreground set by the call to super, so the text stays
        // readable. Only the font is bold in both cases.
        if (!isSelected) {
            setForeground(colorFor(status));
        }
        setToolTipText(tooltipFor(status));
        return this;
    }
}
