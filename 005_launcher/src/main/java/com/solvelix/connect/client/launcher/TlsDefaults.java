package com.solvelix.connect.client.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * The TLS protocols and cipher suites used when a connection does not name its own.
 */
final class TlsDefaults {

    static final String[] DEFAULT_PROTOCOLS = { "TLSv1.2", "TLSv1.3" };

    static final String[] DEFAULT_CIPHER_SUITES = { "TLS_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256", "TLS_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256" };

    static String[] protocols = DEFAULT_PROTOCOLS;

    static String[] cipherSuites = DEFAULT_CIPHER_SUITES;

    /**
     * The requested protocols that this JVM supports, or null (the JVM's own choice) if none is.
     */
    static String[] getProtocols(String[] requested) throws Exception {
        return supported(requested, SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
    }

    /**
     * The requested cipher suites that this JVM supports, or null (the JVM's own choice) if none is.
     */
    static String[] getCipherSuites(String[] requested) throws Exception {
        return supported(requested, SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
    }

    private static String[] supported(String[] requested, String[] available) {
        List<String> result = new ArrayList<String>();
        if (requested != null) {
            for (String name : requested) {
                if (Arrays.asList(available).contains(name)) {
                    result.add(name);
                }
            }
        }
        return result.isEmpty() ? null : result.toArray(new String[result.size()]);
    }
}
