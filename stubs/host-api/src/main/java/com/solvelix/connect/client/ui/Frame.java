// Stand-in for the Solvelix Connect host: the Administrator's main window.
package com.solvelix.connect.client.ui;

import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.ui.panels.connectors.ConnectorSettingsPanel;
import com.solvelix.connect.donkey.model.channel.ConnectorProperties;
import com.solvelix.connect.model.User;
import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.plugins.CodeTemplatePlugin;
import com.solvelix.connect.plugins.PluginDescriptors;
import com.solvelix.connect.plugins.SettingsPanelPlugin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Frame extends JFrame {
    public Client solvelixClient;
    /** The server's users, read when the main window opens. */
    public List<User> users = List.of();
    private boolean saveEnabled;
    private String workingId;
    private final JLabel statusLabel = new JLabel(" ");
    private final JTabbedPane tabs = new JTabbedPane();
    private final JTabbedPane connectorTabs = new JTabbedPane();
    private final DefaultListModel<String> codeTemplates = new DefaultListModel<>();

    public Frame() {
        super("Solvelix Connect Administrator");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        add(statusLabel, BorderLayout.SOUTH);
        add(tabs, BorderLayout.CENTER);
        tabs.addChangeListener(event -> {
            Component tab = tabs.getSelectedComponent();
            if (tab instanceof JPanel && ((JPanel) tab).getClientProperty(AbstractSettingsPanel.class) != null) {
                ((AbstractSettingsPanel) ((JPanel) tab).getClientProperty(AbstractSettingsPanel.class)).doRefresh();
            }
        });
        setSize(1000, 700);
    }

    /**
     * Makes the client plugins named in the plugin descriptors (each with the descriptor's name) and
     * shows their settings panels, the connector panels and the code templates.
     */
    public void loadPlugins() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Properties descriptor : PluginDescriptors.load(loader)) {
            String name = descriptor.getProperty("name");
            for (String className : PluginDescriptors.list(descriptor, "clientClasses")) {
                try {
                    Object plugin = Class.forName(className, true, loader).getConstructor(String.class).newInstance(name);
                    if (plugin instanceof SettingsPanelPlugin) {
                        addSettingsPanel(((SettingsPanelPlugin) plugin).getSettingsPanel());
                    } else if (plugin instanceof CodeTemplatePlugin) {
                        for (Map.Entry<String, List<CodeTemplate>> group : ((CodeTemplatePlugin) plugin).getReferenceItems().entrySet()) {
                            group.getValue().forEach(template -> codeTemplates.addElement(group.getKey() + ": " + template.getName()));
                        }
                    }
                } catch (Exception e) {
                    alertThrowable(this, e);
                }
            }
            for (String className : PluginDescriptors.list(descriptor, "connectors")) {
                try {
                    addConnectorPanel((ConnectorSettingsPanel) Class.forName(className, true, loader).getConstructor().newInstance());
                } catch (Exception e) {
                    alertThrowable(this, e);
                }
            }
        }
        if (connectorTabs.getTabCount() > 0) {
            tabs.addTab("Connectors", connectorTabs);
        }
        if (!codeTemplates.isEmpty()) {
            tabs.addTab("Code Templates", new JScrollPane(new JList<>(codeTemplates)));
        }
    }

    private void addSettingsPanel(AbstractSettingsPanel panel) {
        JPanel tab = new JPanel(new BorderLayout());
        tab.putClientProperty(AbstractSettingsPanel.class, panel);
        tab.add(panel.getTaskBar(), BorderLayout.NORTH);
        tab.add(new JScrollPane(panel), BorderLayout.CENTER);
        tabs.addTab(panel.getTabName(), tab);
    }

    /** A connector panel with its defaults; Save checks the properties and keeps them. */
    private void addConnectorPanel(ConnectorSettingsPanel panel) {
        panel.setProperties(panel.getDefaults());
        JButton save = new JButton("Save");
        JLabel result = new JLabel(" ");
        save.addActionListener(event -> {
            ConnectorProperties properties = panel.getProperties();
            panel.resetInvalidProperties();
            if (panel.checkProperties(properties, true)) {
                panel.putClientProperty(ConnectorProperties.class, properties);
                setSaveEnabled(false);
                result.setText("Saved.");
            } else {
                result.setText("Some settings are not valid.");
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(save);
        buttons.add(result);
        JPanel tab = new JPanel(new BorderLayout());
        tab.add(new JScrollPane(panel), BorderLayout.CENTER);
        tab.add(buttons, BorderLayout.SOUTH);
        connectorTabs.addTab(panel.getConnectorName(), tab);
    }

    /** Calls the task's method by name on the panel; a save that succeeds clears the unsaved state. */
    void runTask(AbstractSettingsPanel panel, String callbackMethodName) {
        try {
            Object result = panel.getClass().getMethod(callbackMethodName).invoke(panel);
            if ("doSave".equals(callbackMethodName) && Boolean.TRUE.equals(result)) {
                setSaveEnabled(false);
            }
        } catch (ReflectiveOperationException e) {
            alertThrowable(this, e.getCause() != null ? e.getCause() : e);
        }
    }

    public String startWorking(String message) {
        workingId = UUID.randomUUID().toString();
        statusLabel.setText(message);
        return workingId;
    }

    public void stopWorking(String workingId) {
        if (workingId != null && workingId.equals(this.workingId)) {
            statusLabel.setText(" ");
        }
    }

    /** True when the user keeps the unsaved changes, so the refresh must not happen. */
    public boolean alertRefresh() {
        if (saveEnabled && JOptionPane.showConfirmDialog(this, "There are unsaved changes. Refresh and lose them?", "Refresh",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return true;
        }
        setSaveEnabled(false);
        return false;
    }

    /** The logged-in user, or null (with an alert) when the server cannot tell. */
    public User getCurrentUser(Component parent) {
        try {
            return solvelixClient.getCurrentUser();
        } catch (ClientException e) {
            alertThrowable(parent, e);
            return null;
        }
    }

    /** This stand-in has no Notifications task; the maker's notification service is not asked. */
    public void updateNotificationTaskName(int notificationCount) {
    }

    /** This stand-in sends no usage statistics anywhere. */
    public void sendUsageStatistics() {
    }

    public void alertError(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void alertThrowable(Component parent, Throwable t) {
        alertError(parent, String.valueOf(t.getMessage() != null ? t.getMessage() : t));
    }

    /**
     * Marks the shown settings as changed (true) or saved (false).
     */
    public void setSaveEnabled(boolean saveEnabled) {
        this.saveEnabled = saveEnabled;
    }

    public boolean isSaveEnabled() {
        return saveEnabled;
    }

    /**
     * Lets the user pick a file (of the given extension, or any with null) and gives its text, or
     * null when the user cancels or the file cannot be read.
     */
    public String browseForFileString(String fileExtension) {
        JFileChooser chooser = new JFileChooser();
        if (fileExtension != null) {
            chooser.setFileFilter(new FileNameExtensionFilter(fileExtension.toUpperCase() + " files", fileExtension));
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Unable to read file " + file + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }
}
