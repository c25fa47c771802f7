/*
 * String constants that name failure kinds, each equal to its own field name. The private
 * constructor stops the class from being instantiated.
 */
package com.dorreto.licensemanager.shared.model;

/**
 * Error codes shared between server API and client.
 */
public class LicenseManagerErrorCodes {

    public static final String INVALID_REQUEST = "INVALID_REQUEST";
    public static final String LICENSE_NOT_FOUND = "LICENSE_NOT_FOUND";
    public static final String UNPARSEABLE_RESPONSE = "UNPARSEABLE_RESPONSE";
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

    private LicenseManagerErrorCodes() {
    }
}
