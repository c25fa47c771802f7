// Stand-in for the Solvelix Connect host: a server plugin that the host inits, starts and stops.
package com.solvelix.connect.plugins;

import com.solvelix.connect.model.ExtensionPermission;

import java.util.Properties;

public interface ServicePlugin {

    String getPluginPointName();

    void start();

    void stop();

    void init(Properties properties);

    void update(Properties properties);

    Properties getDefaultProperties();

    ExtensionPermission[] getExtensionPermissions();
}
