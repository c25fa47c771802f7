package com.solvelix.connect.plugins.oidc.server.license;

import com.dorreto.licensemanager.shared.service.LicenseValidator;
import com.solvelix.connect.server.controllers.ControllerFactory;

/**
 * Asks the License Manager whether a plugin is licensed on this server.
 */
public class LicenseCheck {

    @SuppressWarnings("deprecation")
    public boolean execute(String pluginName) throws Exception {
        String serverId = ControllerFactory.getFactory().createConfigurationController().getServerId();
        return new LicenseValidator(serverId).licenseValidatorFromOtherPlugin(pluginName);
    }
}
