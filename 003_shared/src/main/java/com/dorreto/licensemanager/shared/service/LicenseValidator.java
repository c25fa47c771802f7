/*
 * Forwards license checks to a LicenseCheckApiProvider that is looked up by class name only when a
 * check runs. Both overloads reach the same reflective call, and neither the constructor's server
 * id nor the raw license bytes affect the result.
 */
package com.dorreto.licensemanager.shared.service;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deprecated adapter that delegates license checks to the server-side
 * LicenseCheckApiProvider, looked up by reflection.
 */
@Deprecated
public class LicenseValidator {

    private final Logger logger = LogManager.getLogger(this.getClass());

    public LicenseValidator(String currentServerId) {
        // the server id argument is ignored
    }

    public boolean licenseValidatorFromOtherPlugin(byte[] licenseRawData, String pluginName) {
        // licenseRawData is ignored
        return licenseValidatorFromOtherPlugin(pluginName);
    }

    public boolean licenseValidatorFromOtherPlugin(String pluginName) {
        try {
            Class<?> clazz = Class.forName("com.dorreto.licensemanager.server.export.LicenseCheckApiProvider");
            // The target is null, so getInstance must be a static method on the provider class.
            Object provider = clazz.getMethod("getInstance").invoke(null);
            if (provider != null) {
                // The result of check(String) is unboxed to boolean. If it returns null, that
                // throws, and the catch below turns it into false.
                boolean result = (boolean) clazz.getMethod("check", String.class).invoke(provider, pluginName);
                logger.info("Server-side license check for ["+pluginName+"]: " + result);
                return result;
            }
            logger.warn("LicenseCheckApiProvider not initialized");
            return false;
        } catch (Exception e) {
            logger.error("Server-side license check failed: "+e.getMessage());
            return false;
        }
    }

}
