package com.dorreto.licensemanager.server.export;

import com.dorreto.licensemanager.server.service.LicenseCheckService;

/**
 * Thin delegate to the singleton {@link LicenseCheckService} for checking whether a product is
 * licensed.
 */
public class LicenseCheckApiProvider {

    private static volatile LicenseCheckApiProvider instance = null;

    public static LicenseCheckApiProvider getInstance() {
        if (instance == null) {
            instance = new LicenseCheckApiProvider();
        }
        return instance;
    }

    public boolean check(String productName) {
        return LicenseCheckService.getInstance().checkPlugin(productName);
    }
}
