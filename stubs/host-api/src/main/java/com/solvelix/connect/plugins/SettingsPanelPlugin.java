// Stand-in for the Solvelix Connect host: a client plugin that adds a settings tab to the Administrator.
package com.solvelix.connect.plugins;

import com.solvelix.connect.client.ui.AbstractSettingsPanel;

public abstract class SettingsPanelPlugin {

    protected final String pluginName;

    public SettingsPanelPlugin(String pluginName) {
        this.pluginName = pluginName;
    }

    public abstract String getPluginPointName();

    public abstract AbstractSettingsPanel getSettingsPanel();
}
