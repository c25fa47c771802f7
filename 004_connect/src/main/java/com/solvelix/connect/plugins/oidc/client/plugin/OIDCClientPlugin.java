/*
 * Adds the OIDC settings tab to the administrator under a fixed plugin point name. The settings
 * panel is made on the first request and reused after that. Saved settings go to the server
 * through the frame's shared client, under the same plugin point name.
 */
package com.solvelix.connect.plugins.oidc.client.plugin;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.ui.AbstractSettingsPanel;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.plugins.SettingsPanelPlugin;
import com.solvelix.connect.plugins.oidc.client.panel.OIDCSettingPanel;

import java.util.Properties;

/**
 * Administrator plugin that adds the "OIDC" settings tab.
 */
public class OIDCClientPlugin extends SettingsPanelPlugin {

    public static final String TAB_NAME = "OIDC";
    /**
     * Used both as the plugin point and as the key under which the server stores these properties.
     */
    public static final String PLUGIN_POINT = "OIDC Authentication";

    private OIDCSettingPanel settingPanel;

    public OIDCClientPlugin(String pluginName) {
        super(pluginName);
    }

    @Override
    public String getPluginPointName() {
        return PLUGIN_POINT;
    }

    @Override
    public AbstractSettingsPanel getSettingsPanel() {
        // The panel is made on the first call; each later call returns that same instance.
        if (settingPanel == null) {
            settingPanel = new OIDCSettingPanel(TAB_NAME, this);
        }
        return settingPanel;
    }

    /** Saves the settings on the server, which hands them to the started server plugin (update). */
    public void setPropertiesToServer(Properties properties) throws ClientException {
        PlatformUI.SOLVELIX_FRAME.solvelixClient.setPluginProperties(PLUGIN_POINT, properties);
    }
}
