package com.dorreto.licensemanager.server.validator;

import java.util.List;

/**
 * Provides metadata about an AWS EC2 instance.
 */
public interface EC2MetadataProvider {
    List<String> getProductCodes();
    String getAccountId();
}
