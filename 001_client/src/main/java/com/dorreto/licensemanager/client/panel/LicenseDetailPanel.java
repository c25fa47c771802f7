package com.dorreto.licensemanager.client.panel;

import com.dorreto.licensemanager.client.model.LicenseStatus;
import com.dorreto.licensemanager.client.ui.StatusBadgeRenderer;
import com.dorreto.licensemanager.shared.model.LicenseInfo;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Read-only display of the fields carried by a {@link LicenseInfo}, arranged
 * in a two-column property grid — text-shaped values (customer, status,
 * dates) as plain labels, and list-shaped values (products, server IDs) as
 * chip strips that can wrap onto multiple lines.
 *
 * <p>Starts in a blank no-selection state and is populated by
 * {@link #setLicense(LicenseInfo)}, or reset via {@link #clear()}.
 *
 * <p>The status label is colored by status, and the server-id chip matching
 * the current server is highlighted.
 */
public class LicenseDetailPanel extends JPanel {

    private static final Color CHIP_BG = new Color(0xEEF2F7);
    private static final Color CHIP_BORDER = new Color(0xB0BEC5);
    private static final Color CHIP_MATCH_BG = new Color(0xE6F4EA);
    private static final Color CHIP_MATCH_FG = new Color(0x2E7D32);

    private final String currentServerId;

    private final JLabel customerValue = new JLabel();
    private final JLabel statusBadge = new JLabel();
    private final JLabel statusExplain = new JLabel();
    private final JLabel issuedValue = new JLabel();
    private final JLabel expiresValue = new JLabel();
    private final JPanel productsChipsPanel = chipRow();
    private final JPanel serverIdsChipsPanel = chipRow();

    public LicenseDetailPanel(String currentServerId) {
        this.currentServerId = currentServerId;
        initComponents();
        initLayout();
        clear();
    }

    private void initComponents() {
        // Customer name and status badge are shown in bold.
        Font boldFont = customerValue.getFont().deriveFont(Font.BOLD);
        customerValue.setFont(boldFont);
        statusBadge.setFont(boldFont);
    }

    private void initLayout() {
        // 3 columns: label / main value (growable) / trailing.
        setLayout(new MigLayout("insets 6, hidemode 3, gap 6 4", "[right][grow][]", ""));

        add(labelHeader("License:"));
        add(customerValue, "span 2, growx, wrap");

        add(labelHeader("Status:"));
        add(statusBadge, "split 2");
        add(statusExplain, "growx, wrap");

        add(labelHeader("Issued:"));
        add(issuedValue, "span 2, growx, wrap");

        add(labelHeader("Expires:"));
        add(expiresValue, "span 2, growx, wrap");

        add(labelHeader("Products:"));
        add(productsChipsPanel, "span 2, growx, wrap");

        add(labelHeader("Server IDs:"));
        add(serverIdsChipsPanel, "span 2, growx, wrap");
    }

    private JLabel labelHeader(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.PLAIN));
        return l;
    }

    private static JPanel chipRow() {
        // Left-aligned FlowLayout with hgap 4 and vgap 2 spaces the chips;
        // the padding inside each chip provides the rest.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        p.setOpaque(false);
        return p;
    }

    /** Refresh every field for the given license. Pass null to clear. */
    public void setLicense(LicenseInfo info) {
        if (info == null) {
            clear();
            return;
        }

        customerValue.setText(nullSafe(info.getCustomerName()));

        LicenseStatus status = LicenseStatus.of(info, currentServerId);
        statusBadge.setText(status.getLabel());
        statusBadge.setForeground(StatusBadgeRenderer.colorFor(status));
        statusExplain.setText(StatusBadgeRenderer.tooltipFor(status));

        issuedValue.setText(nullSafe(info.getIssuedDate()));
        expiresValue.setText(formatExpires(info.getExpiredDate()));

        setChips(productsChipsPanel, info.getProducts(), null);
        setChips(serverIdsChipsPanel, info.getServerIds(), currentServerId);

        revalidate();
        repaint();
    }

    /** Reset all fields to a neutral "no selection" state. */
    public void clear() {
        // Single-space rather than empty string so JLabel keeps its row
        // height.
        customerValue.setText(" ");
        statusBadge.setText(" ");
        statusBadge.setForeground(defaultForeground());
        statusExplain.setText(" ");
        issuedValue.setText(" ");
        expiresValue.setText(" ");
        productsChipsPanel.removeAll();
        serverIdsChipsPanel.removeAll();
        revalidate();
        repaint();
    }

    private static Color defaultForeground() {
        Color c = UIManager.getColor("Label.foreground");
        return c == null ? Color.DARK_GRAY : c;
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Renders the expires field as "2027-06-24  (in 1 year 1 month)". An
     * unparsable date is returned as is.
     */
    private static String formatExpires(String iso) {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        try {
            LocalDate date = LocalDate.parse(iso);
            String relative = formatRelative(LocalDate.now(), date);
            return relative == null ? iso : iso + "  (" + relative + ")";
        } catch (Exception e) {
            return iso;
        }
    }

    /**
     * Render an approximate human-readable delta between {@code from} and
     * {@code to}: "in ..." when {@code to} is in the future (e.g.
     * "in 1 year 1 month", "in 5 days"), "... ago" when {@code to} is before
     * {@code from} (e.g. "2 years ago"), and "today" when they are equal.
     */
    public static String formatRelative(LocalDate from, LocalDate to) {
        if (from == null || to == null) {
            return null;
        }
        if (from.equals(to)) {
            return "today";
        }
        boolean past = to.isBefore(from);
        LocalDate a = past ? to : from;
        LocalDate b = past ? from : to;
        Period p = Period.between(a, b);

        int years = p.getYears();
        int months = p.getMonths();
        int days = p.getDays();

        String label;
        if (years > 0 && months > 0) {
            label = years + " " + (years == 1 ? "year" : "years") + " "
                    + months + " " + (months == 1 ? "month" : "months");
        } else if (years > 0) {
            label = years + " " + (years == 1 ? "year" : "years");
        } else if (months > 0) {
            label = months + " " + (months == 1 ? "month" : "months");
        } else {
            label = days + " " + (days == 1 ? "day" : "days");
        }
        return past ? label + " ago" : "in " + label;
    }

    private static void setChips(JPanel host, List<String> items, String matchToken) {
        host.removeAll();
        if (items == null || items.isEmpty()) {
            JLabel empty = new JLabel("(none)");
            empty.setForeground(Color.GRAY);
            host.add(empty);
            return;
        }
        for (String item : items) {
            boolean matches = matchToken != null && matchToken.equals(item);
            host.add(buildChip(item, matches));
        }
    }

    private static JLabel buildChip(String text, boolean matches) {
        // A trailing U+2713 marks the chip of the running server.
        String labelText = matches ? text + "  ✓" : text;
        JLabel chip = new JLabel(labelText);
        chip.setOpaque(true);
        chip.setBackground(matches ? CHIP_MATCH_BG : CHIP_BG);
        chip.setForeground(matches ? CHIP_MATCH_FG : Color.DARK_GRAY);
        chip.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(matches ? CHIP_MATCH_FG : CHIP_BORDER, 1, true),
                new EmptyBorder(2, 8, 2, 8)));
        chip.setFont(chip.getFont().deriveFont(Font.PLAIN));
        if (matches) {
            chip.setToolTipText("This is the running server.");
        }
        return chip;
    }

}
