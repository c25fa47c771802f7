package com.dorreto.licensemanager.server.validator;

import com.dorreto.licensemanager.shared.InnovarProduct;

import java.util.Collections;
import java.util.Map;

/**
 * CheckAllResult provides a way to get all of the plugin statuses for a
 * product within a provider.
 */
public class CheckAllResult {

    private final InnovarProduct innovarProduct;
    private final Map<String, PluginLicenseInfo> plugins;

    public CheckAllResult(InnovarProduct innovarProduct, Map<String, PluginLicenseInfo> plugins) {
        this.innovarProduct = innovarProduct;
        this.plugins = Collections.unmodifiableMap(plugins);
    }

    public InnovarProduct getInnovarProduct() {
        return innovarProduct;
    }

    public Map<String, PluginLicenseInfo> getPlugins() {
        return plugins;
    }

    public static CheckAllResult empty() {
        return new CheckAllResult(null, Collections.emptyMap());
    }
}
