package com.dorreto.licensemanager.client.panel;

import com.dorreto.licensemanager.client.plugin.LicenseManagerSettingPlugin;
import com.dorreto.licensemanager.client.service.LicenseManagerServiceClient;
import com.solvelix.connect.client.ui.AbstractSettingsPanel;
import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.PlatformUI;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings panel for the License Manager plugin.
 *
 * Contains two tabs: "Installed Licenses" and "License Status", plus a
 * banner shown when license changes are pending a restart.
 */
public class LicenseManagerSettingPanel extends AbstractSettingsPanel {

    private final Logger logger = LogManager.getLogger(getClass());

    private Frame parent = PlatformUI.SOLVELIX_FRAME;
    private JPanel restartBanner;
    private LicensePanel licensePanel;
    private RuntimeLicensePanel runtimeLicensePanel;

    public LicenseManagerSettingPanel(String tabName, LicenseManagerSettingPlugin plugin) throws Exception {
        super(tabName);
        initComponents();
        addTask("purchaseLicense", "Purchase License",
                "Purchase a license for Northwind plugins.", "",
                new ImageIcon(Frame.class.getResource("images/plugin.png")));
        setVisibleTasks(1, 1, false);
        setVisibleTasks(2, 2, true);
    }

    private void initComponents() throws Exception {
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder());
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill, gap 6",
                "[grow]", "[]0[grow]"));

        // Amber restart banner — hidden unless the server has a pending license
        // change that requires a restart to take effect.
        restartBanner = new JPanel(new MigLayout("insets 6 12 6 12, fill"));
        restartBanner.setBackground(new Color(0xFF, 0xF3, 0xCD));
        restartBanner.add(new JLabel(
                "⚠  License changes will take effect after restarting Bridge Link."));
        restartBanner.setVisible(false);

        licensePanel = new LicensePanel();
        licensePanel.setBackground(getBackground());

        // After every successful mutation, the server may report a pending restart.
        // Show or hide the banner accordingly.
        licensePanel.setOnMutationSuccess(this::fetchAndShowPendingRestart);

        runtimeLicensePanel = new RuntimeLicensePanel();
        runtimeLicensePanel.setBackground(getBackground());

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Installed Licenses", licensePanel);
        tabbedPane.addTab("License Status", runtimeLicensePanel);

        add(restartBanner, "cell 0 0, growx");
        add(tabbedPane,    "cell 0 1, grow");
    }

    @Override
    public void doRefresh() {
        if (PlatformUI.SOLVELIX_FRAME.alertRefresh()) {
            return;
        }

        licensePanel.refreshFromServer();
        runtimeLicensePanel.refresh();
        fetchAndShowPendingRestart();
    }

    @Override
    public boolean doSave() {
        // Nothing to save from this panel; always succeed.
        return true;
    }

    /**
     * Ask the server for the pending-restart flag on a background thread and
     * show or hide the amber banner based on the result.
     */
    private void fetchAndShowPendingRestart() {
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return LicenseManagerServiceClient.getInstance().getPendingRestart();
            }

            @Override
            protected void done() {
                try {
                    restartBanner.setVisible(get());
                    revalidate();
                } catch (InterruptedException e) {
                    logger.warn("Pending-restart check interrupted", e);
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    logger.warn("Failed to check pending-restart flag", e.getCause());
                }
            }
        }.execute();
    }

    public void purchaseLicense() {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(
                        "https://www.vendor.example/plugins"));
            } catch (Exception ex) {
                logger.warn("Failed to open purchase URL", ex);
            }
        }
    }

}
