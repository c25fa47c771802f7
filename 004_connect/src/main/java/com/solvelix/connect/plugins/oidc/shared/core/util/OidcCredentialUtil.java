/*
 * Packs an ID token into a password by prefixing a fixed marker, recognises such passwords by that
 * prefix, and strips it to recover the token; a fixed username accompanies these credentials.
 */
package com.solvelix.connect.plugins.oidc.shared.core.util;

public final class OidcCredentialUtil {


    private static final String OIDC_USERNAME = "oidc_user";

    private static final String OIDC_TOKEN_PREFIX = "OIDC:";


    private OidcCredentialUtil() {
    }


    public static String getOidcUsername() {
        return OIDC_USERNAME;
    }

    public static boolean isOidcPassword(String password) {
        return password != null && password.startsWith(OIDC_TOKEN_PREFIX);
    }

    /**
     * Null or unprefixed input gives null; a bare prefix gives an empty string.
     */
    public static String extractIdToken(String credential) {
        return isOidcPassword(credential) 
            ? credential.substring(OIDC_TOKEN_PREFIX.length()) 
            : null;
    }

    public static String buildOidcPassword(String idToken) {
        return OIDC_TOKEN_PREFIX + idToken;
    }
}
