/*
 * Exposes OIDC sign-in as a server plugin: login checks go to an OIDC controller, and
 * configuration arrives through init and update. init first runs a license check under the plugin
 * point name, then passes the properties to the controller. Both steps must succeed or the plugin
 * fails to start. start and stop do nothing, so all setup happens in init.
 */
package com.solvelix.connect.plugins.oidc.server.plugin;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.ControllerException;
import com.solvelix.connect.model.ExtensionPermission;
import com.solvelix.connect.model.LoginStatus;
import com.solvelix.connect.plugins.AuthorizationPlugin;
import com.solvelix.connect.plugins.ServicePlugin;
import com.solvelix.connect.plugins.oidc.server.controller.OIDCController;
import com.solvelix.connect.plugins.oidc.server.exception.OIDCException;
import com.solvelix.connect.plugins.oidc.server.license.LicenseCheck;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OIDCAuthorizationPlugin implements AuthorizationPlugin, ServicePlugin {

    private final Logger logger = LogManager.getLogger(this.getClass());
    private final OIDCController oidcController = OIDCController.getInstance();

    @Override
    public LoginStatus authorizeUser(String username, String password) throws ControllerException {
        // The controller is looked up once, when the plugin object is built. Every login goes to
        // it unchanged, including its ControllerException.
        return oidcController.authorizeUser(username, password);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void init(Properties properties) {
        // Verify License
        try {
            LicenseCheck licenseCheck = new LicenseCheck();
            // A false result throws a ClientException inside the same try. The catch below turns
            // it into the same RuntimeException as any error the check itself throws.
            if (!licenseCheck.execute(getPluginPointName())) {
                throw new ClientException(getPluginPointName() + " - Unable to start plugin because of failed license check");
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize plugin: " + e.getMessage(), e);
        }
        try {
            // Runs only after the license passes. A failed check throws before the controller ever
            // sees the properties.
            this.oidcController.init(properties);
        } catch (OIDCException e) {
            logger.error("Error initializing OIDC Authentication plugin", e);
            throw new RuntimeException("Failed to initialize plugin: " + e.getMessage(), e);
        }
    }

    @Override
    public void update(Properties properties) {
        try {
            this.oidcController.update(properties);
        } catch (OIDCException e) {
            logger.error("Error update OIDC Authentication plugin", e);
            throw new RuntimeException("Failed to update plugin: " + e.getMessage(), e);
        }
    }

    @Override
    public Properties getDefaultProperties() {
        // A new empty Properties is returned on each call, so callers get no defaults and can
        // change the object freely.
        return new Properties();
    }

    @Override
    public ExtensionPermission[] getExtensionPermissions() {
        return null;
    }

    @Override
    public String getPluginPointName() {
        // The license check uses this name. It must match the pluginName string that OIDCServlet
        // passes to its own license check.
        return "OIDC Authentication";
    }
}
