package com.dorreto.licensemanager.server.service;

import com.dorreto.licensemanager.shared.model.LicenseManagerProperties;
import com.dorreto.licensemanager.shared.util.JsonUtils;
import com.dorreto.licensemanager.shared.util.LicenseFingerprint;
import com.solvelix.connect.server.controllers.ExtensionController;

import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared storage logic: load persisted plugin properties, migrate any
 * legacy {@code license} blob to {@code licenses}, and compute the
 * fingerprint-based license id.
 */
class LicenseStorage {
    private static final Logger logger = LogManager.getLogger(LicenseStorage.class);

    private LicenseStorage() {}

    /**
     * Compute the license id for a raw JSON file: a fingerprint of
     * the {@code signature} field via {@link LicenseFingerprint#ofSignature}.
     */
    static String computeId(byte[] licenseBytes) throws Exception {
        Map<String, Object> parsed = JsonUtils.getMapper().readValue(licenseBytes, Map.class);
        return LicenseFingerprint.ofSignature((String) parsed.get("signature"));
    }

    /**
     * Load the plugin properties and migrate a legacy {@code license} entry
     * to the {@code licenses} format in place. If the legacy entry cannot be
     * migrated (e.g., malformed), it is discarded with a warning and the
     * properties are still rewritten without the orphan key.
     */
    static LicenseManagerProperties loadAndMigrate() throws Exception {
        Properties raw = ExtensionController.getInstance()
                .getPluginProperties("Innovar License Manager Plugin");
        LicenseManagerProperties props = new LicenseManagerProperties(raw);

        if (props.hasLegacyKey()) {
            byte[] legacyBytes = props.detachLegacyLicense();
            if (legacyBytes != null && legacyBytes.length > 0) {
                try {
                    props.addLicense(computeId(legacyBytes), legacyBytes);
                } catch (Exception e) {
                    logger.warn("Discarding unmigratable legacy license: {}", e.getMessage());
                }
            }
            ExtensionController.getInstance().setPluginProperties(
                    "Innovar License Manager Plugin", props.toProperties());
        }

        return props;
    }
}
