/*
 * Builds a modal dialog that shows a license's customer, products, dates and whether the given
 * server id is in its server list, then reports whether Install was pressed. The static show
 * method builds the dialog and makes it visible. Being modal, the dialog blocks in setVisible
 * until it is disposed, and show then reads the confirmed flag. Only the Install listener sets
 * that flag, so Cancel or closing the window gives false.
 */
package com.dorreto.licensemanager.client.panel;

import com.dorreto.licensemanager.shared.model.LicenseInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Modal confirmation dialog shown before installing a license.
 *
 * Displays the license fields so the operator can verify the content
 * before committing. {@link #show} returns false if the operator cancels
 * or closes the dialog.
 */
public class LicenseInstallDialog extends JDialog {

    /**
     * Read by show only after the modal dialog has been disposed.
     */
    private boolean confirmed = false;

    private LicenseInstallDialog(Frame owner, LicenseInfo info, String serverId) {
        // The true argument makes the dialog modal, which is what lets show wait for the
        // operator's choice.
        super(owner, "Install License", true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        initComponents(info, serverId);
        pack();
        // Applied after pack so the width is at least 440; a height of 0 keeps the packed height.
        setMinimumSize(new Dimension(440, 0));
        setLocationRelativeTo(owner);
    }

    /** Shows the dialog and returns true if the operator confirmed installation. */
    public static boolean show(com.solvelix.connect.client.ui.Frame parent,
                                LicenseInfo info, String serverId) {
        LicenseInstallDialog dialog = new LicenseInstallDialog(parent, info, serverId);
        dialog.setVisible(true);
        return dialog.confirmed;
    }

    private void initComponents(LicenseInfo info, String serverId) {
        JPanel content = new JPanel(new MigLayout(
                "insets 16, fill",
                "[120][grow]",
                "[]8[]8[]8[]8[]16[]"));

        content.add(new JLabel("Customer:"), "align right");
        content.add(new JLabel(nullSafe(info.getCustomerName())), "wrap");

        content.add(new JLabel("Products:"), "align right, aligny top");
        // The html wrapper makes the label render the comma-joined product text as HTML.
        content.add(new JLabel("<html>" + formatProducts(info.getProducts()) + "</html>"), "wrap");

        content.add(new JLabel("Issued:"), "align right");
        content.add(new JLabel(nullSafe(info.getIssuedDate())), "wrap");

        content.add(new JLabel("Expires:"), "align right");
        content.add(new JLabel(nullSafe(info.getExpiredDate())), "wrap");

        // A null server id list counts as no match, so the label shows the red "No" text.
        boolean serverMatch = info.getServerIds() != null
                && info.getServerIds().contains(serverId);
        content.add(new JLabel("Server match:"), "align right");
        JLabel matchLabel = new JLabel(serverMatch
                ? "Yes \u2014 this server is licensed"
                : "No \u2014 server ID not in license");
        matchLabel.setForeground(serverMatch ? new Color(0, 128, 0) : new Color(180, 0, 0));
        content.add(matchLabel, "wrap");

        JButton cancelBtn = new JButton("Cancel");
        JButton installBtn = new JButton("Install");

        cancelBtn.addActionListener(e -> dispose());
        // The flag is set before dispose, so show sees true once setVisible returns.
        installBtn.addActionListener(e -> { confirmed = true; dispose(); });

        JPanel btnPanel = new JPanel(new MigLayout("insets 0, fill", "[grow][]8[]", "[]"));
        btnPanel.setOpaque(false);
        btnPanel.add(new JPanel(), "growx");
        btnPanel.add(cancelBtn);
        btnPanel.add(installBtn);

        content.add(btnPanel, "span 2, growx");

        setContentPane(content);
        // Pressing Enter triggers Install and confirms, just like a click.
        getRootPane().setDefaultButton(installBtn);
    }

    /**
     * Missing fields show "(unknown)" instead of a blank cell.
     */
    private static String nullSafe(String s) { return s != null ? s : "(unknown)"; }

    /**
     * For example, ["A", "B"] becomes "A, B", and a null or empty list gives "(none)".
     */
    private static String formatProducts(List<String> products) {
        if (products == null || products.isEmpty()) return "(none)";
        return String.join(", ", products);
    }
}
