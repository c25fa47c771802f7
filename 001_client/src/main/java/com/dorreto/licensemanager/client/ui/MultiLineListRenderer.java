/*
 * A table cell renderer that reuses one panel for every cell: each call empties the panel and
 * stacks one label per item. The items come from a LicenseInfo's server ids or from a List value.
 * An item whose text equals the token given to the constructor is shown in bold, in the MATCH_FG
 * color, with a trailing check mark. The tooltip joins the texts of all the labels.
 */
package com.dorreto.licensemanager.client.ui;

import com.dorreto.licensemanager.shared.model.LicenseInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a List (or the server ids of a {@link LicenseInfo}) one item per line. The item equal to
 * the highlight token is marked with a trailing check mark, in bold green.
 */
public class MultiLineListRenderer extends JPanel implements TableCellRenderer {

    private static final Color MATCH_FG = new Color(0x2E7D32);

    private final String highlightToken;

    public MultiLineListRenderer(String highlightToken) {
        this.highlightToken = highlightToken;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Any other value type yields no items, which means an empty cell and no tooltip.
        List<?> items = value instanceof LicenseInfo ? ((LicenseInfo) value).getServerIds()
                : value instanceof List ? (List<?>) value : null;
        // The same panel serves every cell, so the previous cell's labels must be removed first or
        // lines would pile up.
        removeAll();
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        StringBuilder tooltip = new StringBuilder();
        if (items != null) {
            for (Object entry : items) {
                String item = String.valueOf(entry);
                // String.valueOf turns a null item into "null". The comparison is exact and
                // case-sensitive, and a null token matches nothing.
                boolean matches = item.equals(highlightToken);
                JLabel line = new JLabel(matches ? item + "  ✓" : item);
                line.setFont(table.getFont().deriveFont(matches ? Font.BOLD : Font.PLAIN));
                // A matching item keeps its green color even when its row is selected. Other items
                // follow the table's selection or normal foreground.
                line.setForeground(matches ? MATCH_FG : isSelected ? table.getSelectionForeground() : table.getForeground());
                add(line);
                // Entries are separated by ", " and the check mark is included: items ["a","b"]
                // with token "b" give "a, b  ✓".
                tooltip.append(tooltip.length() == 0 ? "" : ", ").append(line.getText());
            }
        }
        // An empty list or no items leaves a null tooltip.
        setToolTipText(tooltip.length() == 0 ? null : tooltip.toString());
        return this;
    }
}
