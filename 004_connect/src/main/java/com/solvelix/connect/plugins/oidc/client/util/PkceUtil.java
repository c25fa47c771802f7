/*
 * Generates random base64url strings and derives a PKCE S256 code challenge from a verifier. All
 * generators share one SecureRandom.
 */
package com.solvelix.connect.plugins.oidc.client.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

public final class PkceUtil {

    private static final SecureRandom random = new SecureRandom();

    public static String generateCodeVerifier() {
        // 64 random bytes encode to an 86-character unpadded base64url verifier.
        byte[] bytes = new byte[64];
        random.nextBytes(bytes);
        return base64UrlEncode(bytes);
    }

    public static String generateUrlSafeRandom() {
        // 20 random bytes give a 27-character URL-safe value.
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return base64UrlEncode(bytes);
    }

    public static String generateCodeChallenge(String codeVerifier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A verifier from generateCodeVerifier is pure base64url text, so US-ASCII encodes it
            // without loss. The 32-byte SHA-256 digest becomes a 43-character challenge.
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return base64UrlEncode(hash);
        } catch (Exception e) {
            throw new RuntimeException("Failed to compute code challenge", e);
        }
    }

    private static String base64UrlEncode(byte[] input) {
        return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(input);
    }
}
