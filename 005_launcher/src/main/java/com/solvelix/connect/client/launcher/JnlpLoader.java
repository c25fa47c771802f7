package com.solvelix.connect.client.launcher;

import org.apache.log4j.Logger;

/**
 * Loads a launch configuration from the server's JNLP descriptor or from a JNLP file. First form:
 * the constructor and the call that the launcher window makes; reading the descriptor follows.
 */
final class JnlpLoader {

    Logger log = Logger.getLogger(this.getClass());

    private String sslProtocols;
    private String sslCipherSuites;

    JnlpLoader(String sslProtocols, String sslCipherSuites) {
        this.sslProtocols = sslProtocols;
        this.sslCipherSuites = sslCipherSuites;
    }

    final LaunchConfig loadLaunchConfig(String address, boolean localFile, LaunchUiCallbacks callbacks) throws Exception {
        throw new Exception("Loading the JNLP descriptor is not available yet: " + address);
    }
}
