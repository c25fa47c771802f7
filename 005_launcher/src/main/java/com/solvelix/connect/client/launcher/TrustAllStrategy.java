/*
 * Trust strategy whose isTrusted returns true for every certificate chain and auth type passed in.
 */
package com.solvelix.connect.client.launcher;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

final class TrustAllStrategy implements TrustStrategy {

    @Override
    public final boolean isTrusted(X509Certificate[] chain, String authType) {
        return true;
    }
}
