/*
 * Decides AWS Marketplace entitlement from the EC2 product codes reported for the running
 * instance, matched against InnovarProduct entries. Both check paths return a negative result
 * inside an ECS container or when no codes are found. check scans every product, while checkAll
 * uses the single product from InnovarProduct.findMatch. Any Throwable is logged and turned into a
 * negative result.
 */
package com.dorreto.licensemanager.server.validator;

import com.dorreto.licensemanager.shared.InnovarProduct;
import com.dorreto.licensemanager.shared.LicenseStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AWS Marketplace entitlement via the EC2 instance product codes.
 * A plugin is entitled when one of the instance's product codes matches
 * an Innovar product that contains the plugin. ECS containers are skipped.
 */
public class AwsMarketplaceProvider implements MarketplaceEntitlementProvider {

    private final Logger logger = LogManager.getLogger(getClass());
    private final EC2MetadataProvider metadataProvider;

    public AwsMarketplaceProvider() {
        // Defaults to ImdsMetadataProvider; the other constructor accepts any provider and throws
        // NullPointerException at construction if given null.
        this(new ImdsMetadataProvider());
    }

    public AwsMarketplaceProvider(EC2MetadataProvider metadataProvider) {
        this.metadataProvider = Objects.requireNonNull(metadataProvider, "metadataProvider");
    }

    @Override
    public boolean isPresent() {
        // Always true, so this provider is never skipped up front; the ECS and product-code checks
        // happen inside check and checkAll.
        return true;
    }

    @Override
    public boolean check(String pluginName) {
        try {
            if (isInEcsContainer()) return false;

            Set<String> productCodes = getEC2ProductCodes();
            if (productCodes.isEmpty()) return false;

            for (InnovarProduct product : InnovarProduct.values()) {
                String productCode = product.getProductCode();
                // Example: with codes {p1} and a product whose code is p1 and whose plugins
                // include X, check("X") returns true; a product with a null code never matches.
                if (productCode != null && productCodes.contains(productCode) && product.getPlugins().contains(pluginName)) {
                    return true;
                }
            }

            return false;
        } catch (Throwable t) {
            logger.error("Unexpected failure in AWS check", t);
            return false;
        }
    }

    @Override
    public CheckAllResult checkAll() {
        try {
            if (isInEcsContainer()) return CheckAllResult.empty();

            Set<String> productCodes = getEC2ProductCodes();
            if (productCodes.isEmpty()) return CheckAllResult.empty();

            InnovarProduct matched = InnovarProduct.findMatch(productCodes);
            if (matched == null) return CheckAllResult.empty();

            Map<String, PluginLicenseInfo> plugins = new HashMap<>();
            for (String plugin : matched.getPlugins()) {
                // Every plugin of the matched product is marked ACTIVE, with the second
                // PluginLicenseInfo argument passed as null.
                plugins.put(plugin, new PluginLicenseInfo(LicenseStatus.ACTIVE, null));
            }
            return new CheckAllResult(matched, plugins);
        } catch (Throwable t) {
            logger.error("Unexpected failure in AWS checkAll", t);
            return CheckAllResult.empty();
        }
    }

    protected boolean isInEcsContainer() {
        String uri = System.getenv("ECS_CONTAINER_METADATA_URI_V4");
        return uri != null && !uri.isEmpty();
    }

    protected Set<String> getEC2ProductCodes() {
        List<String> codes = metadataProvider.getProductCodes();
        // A null list becomes an empty set, which both callers treat as no entitlement; duplicate
        // codes collapse in the HashSet.
        return codes != null ? new HashSet<>(codes) : Collections.emptySet();
    }
}
