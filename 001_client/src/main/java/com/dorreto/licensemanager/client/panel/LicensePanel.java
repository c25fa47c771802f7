/*
 * A Swing panel that loads license records through a shared service client, lists them in a
 * read-only table, shows the selected record in a detail pane, and lets the user install, remove
 * one, or remove all. Each server call runs in a SwingWorker's background thread, and its done()
 * step, which runs on the event thread, either shows the failure in a dialog or reloads the list
 * with refreshFromServer and then fires the optional mutation callback. The loaded list in the
 * licenses field is pushed into the table model and drives row heights, button enablement and the
 * detail pane. Installing takes two stages: the chosen file is parsed, the user confirms the
 * parsed result, and then the same text is installed.
 */
package com.dorreto.licensemanager.client.panel;

import com.dorreto.licensemanager.client.model.LicenseSummaryTableModel;
import com.dorreto.licensemanager.client.service.LicenseManagerServiceClient;
import com.dorreto.licensemanager.client.ui.MultiLineListRenderer;
import com.dorreto.licensemanager.client.ui.RelativeDateRenderer;
import com.dorreto.licensemanager.client.ui.StatusBadgeRenderer;
import com.dorreto.licensemanager.shared.model.LicenseInfo;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.PlatformUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Top-level panel for the License Manager management pane. Holds an action toolbar,
 * the license summary table, and a detail pane. Business logic lives in
 * {@link LicenseManagerServiceClient}.
 */
public class LicensePanel extends JPanel {

    /**
     * Enablement of the two remove buttons is set only in updateButtonState; the install button is
     * never disabled.
     */
    private JButton uploadLicenseBtn;
    private JButton removeSelectedBtn;
    private JButton clearAllBtn;

    private JScrollPane licenseSummaryScrollPane;
    private JTable licenseSummaryTable;

    private LicenseDetailPanel licenseDetailPanel;

    /**
     * Fetched once in the constructor and handed to the table model, the servers renderer, the
     * detail panel and the install dialog, so it must be set before initComponents runs.
     */
    private String serverId;
    private Frame parent;

    private LicenseManagerServiceClient serviceClient;

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Holds the last loaded list and is replaced wholesale, never edited in place. It starts
     * empty, so Remove All does nothing until a load has succeeded.
     */
    private List<LicenseInfo> licenses = new ArrayList<>();

    /** Invoked after a successful install, remove, or clear-all. */
    private Runnable onMutationSuccess;

    /**
     * A null callback is allowed; every success path checks for null before running it.
     */
    public void setOnMutationSuccess(Runnable callback) {
        this.onMutationSuccess = callback;
    }

    /**
     * A failure to read the server id is rethrown unchecked, so construction fails. The
     * constructor loads no licenses, and the table stays empty until refreshFromServer is called.
     */
    public LicensePanel() {
        parent = PlatformUI.SOLVELIX_FRAME;
        try {
            serverId = parent.solvelixClient.getServerId();
        } catch (ClientException e) {
            throw new RuntimeException(e);
        }

        // initComponents must come first, because initLayout adds the components it creates.
        initComponents();
        initLayout();
    }

    private void initComponents() {
        serviceClient = LicenseManagerServiceClient.getInstance();

        // The anonymous table refuses all edits and draws a placeholder message when it has no
        // rows.
        licenseSummaryTable = new JTable() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Because the table fills the viewport height, getHeight here is at least the
                // visible area, so the message lands in the middle of what the user sees.
                if (getRowCount() == 0) {
                    // A copy of the Graphics is changed and then disposed, so the font, colour and
                    // hint do not leak into later painting.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setColor(Color.GRAY);
                    g2.setFont(getFont().deriveFont(Font.ITALIC));

                    String msg = "No licenses installed";
                    FontMetrics fm = g2.getFontMetrics();
                    // Worked example: width 500 and a text width of 100 give x = 200; height 400
                    // and ascent 12 give a baseline of 206, which puts the text roughly in the
                    // vertical centre.
                    int x = (getWidth() - fm.stringWidth(msg)) / 2;
                    int y = (getHeight() + fm.getAscent()) / 2;
                    g2.drawString(msg, x, y);
                    g2.dispose();
                }
            }
        };
        licenseSummaryTable.setModel(new LicenseSummaryTableModel(serverId));
        licenseSummaryTable.setRowSelectionAllowed(true);
        licenseSummaryTable.setColumnSelectionAllowed(false);
        // Single selection matches the remove action, which acts only on the one row from
        // getSelectedRow.
        licenseSummaryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        licenseSummaryTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        licenseSummaryTable.setFillsViewportHeight(true);
        // The base height of 28 is also the minimum that updateRowHeights keeps for every row.
        licenseSummaryTable.setRowHeight(28);

        licenseSummaryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events fire while a selection is still changing; only the final one
                // updates the detail pane and the buttons.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                refreshDetailFromSelection();
                updateButtonState();
            }
        });

        // Renderers are attached by the model's column constants; the products renderer gets null,
        // while the servers renderer gets this server's id.
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.STATUS_COLUMN).setCellRenderer(new StatusBadgeRenderer());
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.PRODUCTS_COLUMN).setCellRenderer(new MultiLineListRenderer(null));
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.EXPIRES_COLUMN).setCellRenderer(new RelativeDateRenderer());
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.SERVERS_COLUMN).setCellRenderer(new MultiLineListRenderer(serverId));

        // Status: tight column.
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.STATUS_COLUMN).setPreferredWidth(80);
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.STATUS_COLUMN).setMaxWidth(100);
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.CUSTOMER_COLUMN).setPreferredWidth(160);
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.PRODUCTS_COLUMN).setPreferredWidth(160);
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.EXPIRES_COLUMN).setPreferredWidth(110);
        // Expires: capped width.
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.EXPIRES_COLUMN).setMaxWidth(140);
        licenseSummaryTable.getColumnModel().getColumn(LicenseSummaryTableModel.SERVERS_COLUMN).setPreferredWidth(200);

        licenseSummaryScrollPane = new JScrollPane(licenseSummaryTable);

        // The detail pane stays hidden until a row is selected; with hidemode 3 in the layout, a
        // hidden pane takes no space.
        licenseDetailPanel = new LicenseDetailPanel(serverId);
        licenseDetailPanel.setVisible(false);

        uploadLicenseBtn = new JButton("Install License");
        uploadLicenseBtn.setToolTipText("Install a new license file.");
        uploadLicenseBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onUpload();
            }
        });

        removeSelectedBtn = new JButton("Remove Selected");
        removeSelectedBtn.setToolTipText("Remove the currently selected license from this server.");
        removeSelectedBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveSelected();
            }
        });

        clearAllBtn = new JButton("Remove All");
        clearAllBtn.setToolTipText("Remove all installed licenses from this server.");
        clearAllBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onClearAll();
            }
        });

        // With no rows and no selection yet, this disables both remove buttons.
        updateButtonState();
    }

    private void initLayout() {
        // Column 1 grows and pushes the two remove buttons to the right edge, and row 3 grows to
        // take up any extra height.
        setLayout(new MigLayout("insets 4, novisualpadding, hidemode 3, fill", "[][grow][][]", "[][][][grow]"));
        add(uploadLicenseBtn, "cell 0 0");
        add(removeSelectedBtn, "cell 2 0");
        add(clearAllBtn, "cell 3 0, gapleft 4");
        // "400!" fixes the minimum, preferred and maximum height, so the table area does not
        // resize with the panel.
        add(licenseSummaryScrollPane, "cell 0 1, span, growx, height 400!");
        add(licenseDetailPanel, "cell 0 2, span, growx");
    }

    // -------------------- Upload --------------------

    private void onUpload() {
        // The file is read on the event thread; only parsing and installing go to background
        // workers.
        final JFileChooser fileChooser = new JFileChooser();
        int result = fileChooser.showOpenDialog(parent);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        final byte[] fileBytes;
        try {
            fileBytes = readFileAsBytes(fileChooser.getSelectedFile());
        } catch (IOException e) {
            showError(e.getMessage());
            return;
        }
        // The same decoded text is used for both parse and install, so what the user confirms is
        // exactly what gets installed.
        final String jsonData = new String(fileBytes, StandardCharsets.UTF_8);

        SwingWorker<LicenseInfo, Void> parseWorker = new SwingWorker<LicenseInfo, Void>() {
            @Override
            protected LicenseInfo doInBackground() throws Exception {
                return serviceClient.parseLicense(jsonData);
            }

            @Override
            protected void done() {
                LicenseInfo info;
                try {
                    // get() does not block in done(), because the background work has finished; an
                    // ExecutionException wraps whatever parseLicense threw.
                    info = get();
                } catch (ExecutionException e) {
                    showError(extractCause(e));
                    return;
                } catch (InterruptedException e) {
                    logger.warn("License parse interrupted", e);
                    // Restores the interrupt flag that was cleared when the InterruptedException
                    // was caught.
                    Thread.currentThread().interrupt();
                    return;
                }
                // The user sees the parsed license and can decline; in that case nothing is sent
                // to the server.
                if (!LicenseInstallDialog.show(parent, info, serverId)) {
                    return;
                }
                // The install worker is created inside the parse worker's done(), so an install
                // starts only after a successful parse and the user's confirmation.
                SwingWorker<Void, Void> installWorker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        serviceClient.installLicense(jsonData);
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (ExecutionException e) {
                            showError(extractCause(e));
                            return;
                        } catch (InterruptedException e) {
                            logger.warn("License install interrupted", e);
                            Thread.currentThread().interrupt();
                            return;
                        }
                        // refreshFromServer only schedules a reload, so the callback below may run
                        // before the new list arrives.
                        LicensePanel.this.refreshFromServer();
                        if (onMutationSuccess != null) {
                            onMutationSuccess.run();
                        }
                    }
                };
                installWorker.execute();
            }
        };
        parseWorker.execute();
    }

    // -------------------- Remove --------------------

    private void onRemoveSelected() {
        // With no selection there is nothing to remove; the button is disabled in that state as
        // well.
        int row = licenseSummaryTable.getSelectedRow();
        if (row < 0) {
            return;
        }
        LicenseSummaryTableModel model = (LicenseSummaryTableModel) licenseSummaryTable.getModel();
        // A row with no id is skipped before any dialog is shown.
        final String id = model.getIdAt(row);
        if (id == null) {
            return;
        }

        // The target may be null; confirmRemove falls back to placeholder text in that case.
        LicenseInfo target = model.getLicenseAt(row);
        if (!confirmRemove(target)) {
            return;
        }

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The id was captured before the worker started, so a later change of selection
                // cannot change which license is removed.
                serviceClient.removeLicense(id);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (ExecutionException e) {
                    showError(extractCause(e));
                    return;
                } catch (InterruptedException e) {
                    logger.warn("License remove interrupted", e);
                    Thread.currentThread().interrupt();
                    return;
                }
                LicensePanel.this.refreshFromServer();
                if (onMutationSuccess != null) {
                    onMutationSuccess.run();
                }
            }
        };
        worker.execute();
    }

    private void onClearAll() {
        // The count comes from the last loaded list, not from the table, and it is only used in
        // the confirmation text.
        final int count = licenses.size();
        if (count == 0) {
            return;
        }
        if (!confirmClearAll(count)) {
            return;
        }

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                serviceClient.removeAllLicenses();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (ExecutionException e) {
                    showError(extractCause(e));
                    return;
                } catch (InterruptedException e) {
                    logger.warn("License clear-all interrupted", e);
                    Thread.currentThread().interrupt();
                    return;
                }
                LicensePanel.this.refreshFromServer();
                if (onMutationSuccess != null) {
                    onMutationSuccess.run();
                }
            }
        };
        worker.execute();
    }

    // -------------------- Refresh from server --------------------

    public void refreshFromServer() {
        // The token from startWorking is passed to stopWorking in the finally block, so the busy
        // indicator ends on success, failure and interrupt.
        final String workingId = parent.startWorking("Loading licenses...");

        SwingWorker<List<LicenseInfo>, Void> worker = new SwingWorker<List<LicenseInfo>, Void>() {
            @Override
            protected List<LicenseInfo> doInBackground() throws Exception {
                return serviceClient.getLicenses();
            }

            @Override
            protected void done() {
                try {
                    // On failure the list becomes empty, so the table is cleared rather than left
                    // showing stale rows.
                    licenses = new ArrayList<>(get());
                } catch (ExecutionException e) {
                    showError(extractCause(e));
                    licenses = new ArrayList<>();
                } catch (InterruptedException e) {
                    logger.warn("License list load interrupted", e);
                    Thread.currentThread().interrupt();
                    licenses = new ArrayList<>();
                } finally {
                    parent.stopWorking(workingId);
                }

                refreshSummaryTable();
                // Selecting the first row fires the selection listener, which fills the detail
                // pane and updates the buttons; with no rows, the pane is hidden instead.
                if (licenseSummaryTable.getRowCount() > 0) {
                    licenseSummaryTable.setRowSelectionInterval(0, 0);
                } else {
                    clearDetail();
                }
            }
        };
        worker.execute();
    }

    // -------------------- Confirmation dialogs --------------------

    private boolean confirmRemove(LicenseInfo license) {
        // A null license, or a missing or empty field, falls back to placeholder text, so the
        // message always reads fully.
        String customer = license == null || license.getCustomerName() == null
                        || license.getCustomerName().isEmpty()
                ? "(unknown customer)"
                : license.getCustomerName();
        String products = formatProductList(license == null ? null : license.getProducts());
        String expires = license == null || license.getExpiredDate() == null
                        || license.getExpiredDate().isEmpty()
                ? "(unknown)"
                : license.getExpiredDate();

        String message = "Remove license for \"" + customer + "\" (" + products
                + ", expires " + expires + ")?\n\nThis cannot be undone.";
        Object[] options = {"Remove", "Cancel"};
        // Cancel (options[1]) is the default. Only the first button maps to YES_OPTION; Cancel or
        // closing the dialog returns false.
        int choice = JOptionPane.showOptionDialog(parent, message, "Remove License",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        return choice == JOptionPane.YES_OPTION;
    }

    private boolean confirmClearAll(int count) {
        // Worked example: a count of 1 gives "Remove ALL 1 installed license?", and 3 gives
        // "Remove ALL 3 installed licenses?".
        String message = "Remove ALL " + count + " installed license"
                + (count == 1 ? "" : "s") + "?\n\nThis cannot be undone.";
        Object[] options = {"Remove All", "Cancel"};
        int choice = JOptionPane.showOptionDialog(parent, message, "Remove All Licenses",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Joins the entries with ", ", so ["A", "B"] becomes "A, B"; a null or empty list gives "no
     * products".
     */
    private static String formatProductList(List<String> products) {
        if (products == null || products.isEmpty()) {
            return "no products";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < products.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(products.get(i));
        }
        return sb.toString();
    }

    // -------------------- UI state helpers --------------------

    private void refreshSummaryTable() {
        // Heights depend on the new rows, so they are recomputed right after setRows, and then the
        // buttons follow the new row count.
        LicenseSummaryTableModel model = (LicenseSummaryTableModel) licenseSummaryTable.getModel();
        model.setRows(licenses);
        updateRowHeights();
        updateButtonState();
    }

    /**
     * Sizes each row tall enough to show every product and server id on
     * its own line. JTable has no native word-wrap, so rows must be manually heightened to avoid
     * clipping.
     */
    private void updateRowHeights() {
        FontMetrics fm = licenseSummaryTable.getFontMetrics(licenseSummaryTable.getFont());
        int lineHeight = fm.getHeight();
        // Worked example: 3 products, 2 server ids and a line height of 16 give 3 lines, so 3*16+8
        // = 56; a single line gives 16+8 = 24, which is raised to 28.
        for (int row = 0; row < licenseSummaryTable.getRowCount(); row++) {
            int lines = 1;
            Object products = licenseSummaryTable.getValueAt(row, LicenseSummaryTableModel.PRODUCTS_COLUMN);
            if (products instanceof List) {
                lines = Math.max(lines, ((List<?>) products).size());
            }
            Object servers = licenseSummaryTable.getValueAt(row, LicenseSummaryTableModel.SERVERS_COLUMN);
            // The servers cell is expected to hold the whole LicenseInfo; any other value leaves
            // the line count unchanged.
            if (servers instanceof LicenseInfo) {
                List<String> ids = ((LicenseInfo) servers).getServerIds();
                if (ids != null) {
                    lines = Math.max(lines, ids.size());
                }
            }
            licenseSummaryTable.setRowHeight(row, Math.max(28, lines * lineHeight + 8));
        }
    }

    private void refreshDetailFromSelection() {
        // When no row is selected, for example after the rows are replaced, the detail pane is
        // hidden and emptied.
        int row = licenseSummaryTable.getSelectedRow();
        if (row < 0) {
            clearDetail();
            return;
        }
        LicenseSummaryTableModel model = (LicenseSummaryTableModel) licenseSummaryTable.getModel();
        LicenseInfo info = model.getLicenseAt(row);
        licenseDetailPanel.setLicense(info);
        licenseDetailPanel.setVisible(true);
        // Showing the pane changes the layout under hidemode 3, so the panel is re-laid out and
        // repainted.
        revalidate();
        repaint();
    }

    private void clearDetail() {
        licenseDetailPanel.setVisible(false);
        licenseDetailPanel.clear();
        revalidate();
        repaint();
    }

    private void updateButtonState() {
        // Remove Selected needs a selected row and Remove All needs at least one row.
        boolean hasRows = licenseSummaryTable.getRowCount() > 0;
        boolean hasSelection = licenseSummaryTable.getSelectedRow() >= 0;
        removeSelectedBtn.setEnabled(hasSelection);
        clearAllBtn.setEnabled(hasRows);
    }

    /**
     * Uses the message of the wrapped cause when there is one, otherwise the wrapper's own
     * message.
     */
    private static String extractCause(ExecutionException e) {
        Throwable cause = e.getCause();
        return cause != null ? cause.getMessage() : e.getMessage();
    }

    private void showError(String msg) {
        JOptionPane.showMessageDialog(parent, msg, "License Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Reads in 1 KB chunks until read returns -1 and keeps the whole file in memory;
     * try-with-resources closes the stream even when a read fails.
     */
    private byte[] readFileAsBytes(File file) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream is = new FileInputStream(file)) {
            byte[] temp = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(temp)) != -1) {
                buffer.write(temp, 0, bytesRead);
            }
        }
        return buffer.toByteArray();
    }
}
