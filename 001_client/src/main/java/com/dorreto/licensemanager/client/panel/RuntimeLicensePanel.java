/*
 * Shows the server's runtime license status for every plugin in a read-only table, with a one-line
 * message area below it. refresh() fetches the list on a SwingWorker thread through the shared
 * service client. done() then clears the model and refills it on the event thread. The Expires
 * column holds either a yyyy-MM-dd string or a word; its RelativeDateRenderer turns a parseable
 * date into a phrase and shows anything else as it is.
 */
package com.dorreto.licensemanager.client.panel;

import com.dorreto.licensemanager.client.service.LicenseManagerServiceClient;
import com.dorreto.licensemanager.client.ui.RelativeDateRenderer;
import com.dorreto.licensemanager.shared.LicenseStatus;
import com.dorreto.licensemanager.shared.dto.response.RuntimePluginStatus;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * "License Status" tab: the runtime license status of every plugin on this server, merged by the
 * server from the installed licenses and the online entitlement.
 */
public class RuntimeLicensePanel extends JPanel {

    /**
     * Column order is fixed: index 1 receives the status enum, and index 3 (Expires) gets the
     * relative-date renderer in the constructor.
     */
    private static final String[] COLUMN_NAMES = {"Plugin", "Status", "Source", "Expires"};

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Returning false for every cell makes the table display-only.
     */
    private final DefaultTableModel model = new DefaultTableModel(COLUMN_NAMES, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable statusTable = new JTable(model);
    /**
     * A single space, rather than empty text, keeps the label one line tall when there is no
     * message, so the layout does not jump.
     */
    private final JLabel messageLabel = new JLabel(" ");

    public RuntimeLicensePanel() {
        statusTable.setRowHeight(24);
        statusTable.setFillsViewportHeight(true);
        statusTable.getColumnModel().getColumn(3).setCellRenderer(new RelativeDateRenderer());
        // One growing column and two rows: row 0 grows with the table, and row 1 holds the message
        // label at its natural height.
        setLayout(new MigLayout("insets 4, novisualpadding, hidemode 3, fill", "[grow]", "[grow][]"));
        add(new JScrollPane(statusTable), "cell 0 0, grow");
        add(messageLabel, "cell 0 1, growx");
    }

    /** Loads the statuses from the server on a background thread and fills the table. */
    public void refresh() {
        new SwingWorker<List<RuntimePluginStatus>, Void>() {
            @Override
            protected List<RuntimePluginStatus> doInBackground() throws Exception {
                return LicenseManagerServiceClient.getInstance().getPluginLicenseStatuses();
            }

            @Override
            protected void done() {
                // The table is cleared before get() is called, so a failed load leaves an empty
                // table next to the error message rather than stale rows.
                model.setRowCount(0);
                try {
                    // done() runs only after doInBackground has finished, so get() does not wait
                    // here. It rethrows any failure from the background call as
                    // ExecutionException.
                    for (RuntimePluginStatus status : get()) {
                        model.addRow(new Object[]{status.getPluginId(), status.getStatus(),
                                status.getSource(), formatExpires(status)});
                    }
                    messageLabel.setText(" ");
                } catch (ExecutionException e) {
                    // The cause is normally the ClientException from the service client, whose
                    // message has already been reduced to the server's error text.
                    logger.warn("Failed to load plugin license statuses", e.getCause());
                    messageLabel.setText("Unable to load license statuses: " + e.getCause().getMessage());
                } catch (InterruptedException e) {
                    logger.warn("Plugin license status load interrupted", e);
                    // Sets the interrupt flag again so that code further up the event thread can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /** The expiry date of the governing license; a licensed plugin with no expiry never expires. */
    private static String formatExpires(RuntimePluginStatus status) {
        // With no expiry date, an unlicensed plugin or one with no status shows a blank cell, and
        // any other status shows "Never".
        if (status.getExpiresAt() == null) {
            return status.getStatus() == LicenseStatus.UNLICENSED
                    || status.getStatus() == null ? "" : "Never";
        }
        try {
            // Reads the value as an ISO instant and keeps only the UTC calendar date, so
            // "2099-01-01T00:00:00Z" becomes "2099-01-01" whatever the local time zone is.
            return Instant.parse(status.getExpiresAt()).atOffset(ZoneOffset.UTC).toLocalDate().toString();
        } catch (Exception e) {
            // A value that is not an instant is returned as it came, and the renderer then shows
            // it unchanged.
            return status.getExpiresAt();
        }
    }
}
