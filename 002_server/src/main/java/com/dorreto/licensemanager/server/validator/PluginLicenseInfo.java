package com.dorreto.licensemanager.server.validator;

import com.dorreto.licensemanager.shared.LicenseStatus;

/**
 * Normalized license info of one plugin: status and expiresAt, with no provider identity,
 * shared by every provider.
 */
public class PluginLicenseInfo {

    private final LicenseStatus status;

    /** null when the source provided no expiresAt. */
    private final String expiresAt;

    public PluginLicenseInfo(LicenseStatus status, String expiresAt) {
        this.status = status;
        this.expiresAt = expiresAt;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public String getExpiresAt() {
        return expiresAt;
    }
}
