// Stand-in for the Solvelix Connect server: the server configuration calls.
package com.solvelix.connect.server.host;

import com.solvelix.connect.client.core.api.servlets.ConfigurationServletInterface;
import com.solvelix.connect.model.PublicServerSettings;
import com.solvelix.connect.server.controllers.ControllerFactory;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class ConfigurationServlet implements ConfigurationServletInterface {

    @Override
    public String getServerId() {
        return ControllerFactory.getFactory().createConfigurationController().getServerId();
    }

    /** This server has no login notification, environment name or server name to show. */
    @Override
    public PublicServerSettings getPublicServerSettings() {
        PublicServerSettings settings = new PublicServerSettings();
        settings.setLoginNotificationEnabled(false);
        return settings;
    }

    /** This server keeps its state in files, not in a database. */
    @Override
    public Map<String, Object> getAbout() {
        Map<String, Object> about = new LinkedHashMap<>();
        about.put("serverId", getServerId());
        return about;
    }

    /** The TLS protocols and cipher suites of this server's JVM. */
    @Override
    public Map<String, String[]> getProtocolsAndCipherSuites() {
        try {
            SSLParameters supported = SSLContext.getDefault().getSupportedSSLParameters();
            SSLParameters enabled = SSLContext.getDefault().getDefaultSSLParameters();
            Map<String, String[]> result = new LinkedHashMap<>();
            result.put("supportedProtocols", supported.getProtocols());
            result.put("enabledClientProtocols", enabled.getProtocols());
            result.put("enabledServerProtocols", enabled.getProtocols());
            result.put("supportedCipherSuites", supported.getCipherSuites());
            result.put("enabledCipherSuites", enabled.getCipherSuites());
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new javax.ws.rs.InternalServerErrorException(e.getMessage());
        }
    }
}
