package com.solvelix.connect.plugins.oidc.client.login;

import com.solvelix.connect.plugins.oidc.client.util.OAuthLoopbackReceiver;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;

/**
 * Starts the loopback receiver on the first configured redirect URI that can take it: an http URI on a
 * loopback host, with a port and a path, whose port is free.
 */
public final class LoopbackBootstrap {

    private LoopbackBootstrap() {
    }

    public static OAuthLoopbackReceiver.Started startOnFirstAvailable(List<String> redirectUris, long timeoutSeconds) throws Exception {
        Exception last = null;
        for (String redirectUri : redirectUris == null ? List.<String>of() : redirectUris) {
            try {
                URI uri = new URI(redirectUri.trim());
                if (uri.getHost() == null || !InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                    throw new IllegalArgumentException("Not a loopback redirect URI: " + redirectUri);
                }
                return OAuthLoopbackReceiver.start(uri, timeoutSeconds);
            } catch (Exception e) {
                last = e;
            }
        }
        throw new IllegalStateException("No usable loopback redirect URI (http://127.0.0.1:<port>/<path>) among " + redirectUris
                + (last != null ? ": " + last.getMessage() : "."), last);
    }
}
