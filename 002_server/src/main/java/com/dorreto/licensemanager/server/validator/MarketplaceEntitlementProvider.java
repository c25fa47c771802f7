package com.dorreto.licensemanager.server.validator;

/**
 * An online entitlement source: whether its environment is present, a checkAll()-style query
 * returning the full normalized entitlement result, and a single-plugin check.
 */
public interface MarketplaceEntitlementProvider {

    /** True when this provider's environment is present/enabled. */
    boolean isPresent();

    /** Returns the full normalized entitlement result of this provider. */
    CheckAllResult checkAll();

    /** True when this provider grants a license for the given plugin. */
    boolean check(String pluginName);
}
