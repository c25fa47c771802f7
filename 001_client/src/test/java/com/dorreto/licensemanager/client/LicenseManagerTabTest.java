/*
 * Drives the real Administrator UI against an in-process host server. One server, one logged-in
 * client and one main frame are built once for the whole class, and the License Manager panel is
 * found by walking the frame's component tree. The tests act as a user would: they queue button
 * clicks, then poll on the event thread until tables, the banner or dialogs reach the expected
 * state. Every Swing read goes through onEdt, which runs it with invokeAndWait and rethrows any
 * failure on the test thread.
 */
package com.dorreto.licensemanager.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dorreto.licensemanager.client.model.LicenseStatus;
import com.dorreto.licensemanager.client.panel.LicenseManagerSettingPanel;
import com.dorreto.licensemanager.client.panel.RuntimeLicensePanel;
import com.dorreto.licensemanager.shared.InnovarPlugin;
import com.dorreto.licensemanager.shared.model.LicenseManagerProperties;
import com.dorreto.licensemanager.shared.util.JsonUtils;
import com.dorreto.licensemanager.shared.util.LicenseFingerprint;
import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.Solvelix;
import com.solvelix.connect.server.controllers.ExtensionController;
import com.solvelix.connect.server.host.HostServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The License Manager tab as the Administrator builds it, against the host server. */
class LicenseManagerTabTest {

    /**
     * The plugin name under which the server keeps its properties; licences written under any
     * other name would not be seen.
     */
    private static final String PLUGIN = "Innovar License Manager Plugin";

    private static HostServer server;
    private static Client client;
    private static LicenseManagerSettingPanel panel;

    @BeforeAll
    static void openAdministrator() throws Exception {
        server = new HostServer();
        // start(0) returns the port the server is listening on, and that port is used to build the
        // client's URL.
        client = new Client("http://127.0.0.1:" + server.start(0), null, null);
        client.login("admin", "admin");
        // The frame is built on the event thread. The panel search then starts from PlatformUI's
        // frame field, which must be set once construction is done.
        SwingUtilities.invokeAndWait(() -> new Solvelix(client));
        panel = onEdt(() -> find(PlatformUI.SOLVELIX_FRAME, LicenseManagerSettingPanel.class, p -> true));
        assertNotNull(panel, "the Administrator shows no License Manager tab");
    }

    @AfterAll
    static void close() throws Exception {
        // The frame is disposed on the event thread before the server stops.
        SwingUtilities.invokeAndWait(() -> PlatformUI.SOLVELIX_FRAME.dispose());
        server.stop();
    }

    private static String licence(String customer, String expiration) throws Exception {
        // The signature is a fixed prefix plus the customer name, so each customer yields a
        // distinct fingerprint. The single product is the first entry of the shared plugin list.
        return JsonUtils.toJson(Map.of("customer", customer, "issued", "2020-01-01T00:00:00Z", "expiration", expiration,
                "serverIds", List.of(client.getServerId()), "products", List.of(InnovarPlugin.ALL.get(0)), "signature", "c2ln" + customer));
    }

    @Test
    void storedLicenceShowsAndRemovingItEmptiesTheTableAndRaisesTheBanner() throws Exception {
        // Stored the way the service stores it: the signature check refuses every install.
        LicenseManagerProperties props = new LicenseManagerProperties(new Properties());
        // The fingerprint is taken from exactly the signature text inside the JSON, the prefix
        // plus "Stored Co", so the key matches what the service derives.
        props.addLicense(LicenseFingerprint.ofSignature("c2lnStored Co"), licence("Stored Co", "2099-01-01T00:00:00Z").getBytes(StandardCharsets.UTF_8));
        ExtensionController.getInstance().setPluginProperties(PLUGIN, props.toProperties());

        // The licence table is identified by having five columns, and the status table is the
        // first table inside the RuntimeLicensePanel.
        JTable licences = onEdt(() -> find(panel, JTable.class, t -> t.getColumnCount() == 5));
        JTable statuses = onEdt(() -> find(find(panel, RuntimeLicensePanel.class, p -> true), JTable.class, t -> true));
        // The banner is the parent panel of the label that mentions restarting, because that panel
        // is what gets shown or hidden.
        JPanel banner = onEdt(() -> (JPanel) find(panel, JLabel.class, l -> l.getText().contains("restarting")).getParent());
        // doRefresh only starts the loads, and the rows arrive later, so the test waits for them
        // below.
        SwingUtilities.invokeAndWait(panel::doRefresh);
        // The status table should have one row per plugin in the shared list.
        waitFor(() -> licences.getRowCount() == 1 && statuses.getRowCount() == InnovarPlugin.ALL.size());
        onEdt(() -> {
            assertEquals("Stored Co", licences.getValueAt(0, 1));
            // Column 0 holds the client-side status enum, and the table's renderer turns VALID
            // into the text "● Valid".
            assertEquals(LicenseStatus.VALID, licences.getValueAt(0, 0));
            assertEquals("● Valid", ((JLabel) licences.prepareRenderer(licences.getCellRenderer(0, 0), 0, 0)).getText());
            // No signature is genuine, so the runtime status grants nothing.
            for (int row = 0; row < statuses.getRowCount(); row++) {
                // The name is fully qualified because the import covers the client-side
                // LicenseStatus, not the shared enum the status table holds.
                assertEquals(com.dorreto.licensemanager.shared.LicenseStatus.UNLICENSED, statuses.getValueAt(row, 1));
            }
            // Nothing has been removed yet, so no restart is pending and the banner stays hidden.
            assertFalse(banner.isVisible());
            return null;
        });

        // The click is queued rather than run now, because it opens the modal confirmation dialog
        // that the next line waits for.
        click(panel, "Remove Selected");
        JDialog confirm = waitForDialog(d -> d.getTitle().equals("Remove License"));
        click(confirm, "Remove");
        // Removing the only licence empties the table and makes the restart banner appear.
        waitFor(() -> licences.getRowCount() == 0 && banner.isVisible());
    }

    @Test
    void installingARefusedLicenceFileShowsTheValidatorsMessage(@TempDir File dir) throws Exception {
        File file = new File(dir, "licence.json");
        // This file goes through the real install path, and the signature check refuses it.
        Files.writeString(file.toPath(), licence("Unsigned Co", "2099-01-01T00:00:00Z"));

        click(panel, "Install License");
        // The chooser dialog is recognised by the JFileChooser it contains, not by its title.
        JDialog chooserDialog = waitForDialog(d -> find(d, JFileChooser.class, c -> true) != null);
        onEdt(() -> {
            JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file);
            // approveSelection accepts the selected file as if the user had confirmed it, which
            // closes the chooser and lets the install go ahead.
            chooser.approveSelection();
            return null;
        });
        JDialog error = waitForDialog(d -> d.getTitle().equals("License Error"));
        String message = onEdt(() -> String.valueOf(find(error, JOptionPane.class, p -> true).getMessage()));
        click(error, "OK");
        // The message is read while the dialog is still open and checked only after OK has closed
        // it, so a failure does not leave a modal dialog behind.
        assertTrue(message.startsWith("Invalid license signature."), message);
    }

    /**
     * Callable may throw checked exceptions that the Runnable passed to invokeAndWait cannot pass
     * on, so a failure is kept in a holder and rethrown on the calling thread.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 tries with 50 ms between them give a condition about 10 seconds before the test
        // fails.
        for (int i = 0; i < 200; i++) {
            if (onEdt(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Each poll scans every window, and only showing JDialogs that pass the predicate count. If
     * several match, the last one found is used.
     */
    private static JDialog waitForDialog(Predicate<JDialog> match) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && match.test((JDialog) window)) {
                    found.set((JDialog) window);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Clicks the button later, as a user would: the click may open a modal dialog. */
    private static void click(Container root, String text) throws Exception {
        // The button is found by exact text on the event thread. The assertion then fails with
        // that text when no such button exists.
        AbstractButton button = onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
        assertNotNull(button, text);
        // invokeAndWait would not return while a modal dialog opened by the click stays up, so the
        // click is queued and the test goes on polling.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Depth-first search in component order: a matching child is returned before any of its
     * descendants are checked, and null means nothing matched.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
