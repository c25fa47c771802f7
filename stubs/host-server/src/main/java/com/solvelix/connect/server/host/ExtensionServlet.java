// Stand-in for the Solvelix Connect server: plugin properties; a save is handed to the started plugin.
package com.solvelix.connect.server.host;

import com.solvelix.connect.client.core.api.servlets.ExtensionServletInterface;
import com.solvelix.connect.server.controllers.ExtensionController;

import java.io.IOException;
import java.util.Properties;

public class ExtensionServlet implements ExtensionServletInterface {

    @Override
    public Properties getPluginProperties(String extensionName) {
        try {
            return ExtensionController.getInstance().getPluginProperties(extensionName);
        } catch (IOException e) {
            throw new javax.ws.rs.InternalServerErrorException(e.getMessage());
        }
    }

    @Override
    public void setPluginProperties(String extensionName, Properties properties) {
        try {
            HostServer.getInstance().setPluginProperties(extensionName, properties);
        } catch (IOException e) {
            throw new javax.ws.rs.InternalServerErrorException(e.getMessage());
        }
    }
}
