/*
 * Adds the License Manager settings tab at the plugin point named in the shared constants. The
 * panel is built lazily: the first getSettingsPanel call creates it, and later calls return that
 * same instance.
 */
package com.dorreto.licensemanager.client.plugin;

import com.dorreto.licensemanager.client.panel.LicenseManagerSettingPanel;
import com.dorreto.licensemanager.shared.LicenseCheckConstants;
import com.solvelix.connect.client.ui.AbstractSettingsPanel;
import com.solvelix.connect.plugins.SettingsPanelPlugin;

/**
 * Administrator plugin that adds the "License Manager" settings tab.
 */
public class LicenseManagerSettingPlugin extends SettingsPanelPlugin {

    public static final String TAB_NAME = "License Manager";

    private LicenseManagerSettingPanel settingPanel;

    public LicenseManagerSettingPlugin(String pluginName) {
        super(pluginName);
    }

    @Override
    public String getPluginPointName() {
        return LicenseCheckConstants.PLUGIN_POINT;
    }

    @Override
    public AbstractSettingsPanel getSettingsPanel() {
        // If construction throws, the field stays null, so the next call tries again. The failure
        // is wrapped in an unchecked exception whose message names the tab.
        if (settingPanel == null) {
            try {
                settingPanel = new LicenseManagerSettingPanel(TAB_NAME, this);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create the " + TAB_NAME + " tab: " + e.getMessage(), e);
            }
        }
        return settingPanel;
    }
}
