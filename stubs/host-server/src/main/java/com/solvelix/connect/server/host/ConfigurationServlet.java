// Stand-in for the Solvelix Connect server: the server configuration calls.
package com.solvelix.connect.server.host;

import com.solvelix.connect.client.core.api.servlets.ConfigurationServletInterface;
import com.solvelix.connect.server.controllers.ControllerFactory;

public class ConfigurationServlet implements ConfigurationServletInterface {

    @Override
    public String getServerId() {
        return ControllerFactory.getFactory().createConfigurationController().getServerId();
    }
}
