package com.dorreto.licensemanager.shared.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

/**
 * The id of a licence: a URL-safe SHA-256 digest of its signature, so that the same licence always
 * gets the same id.
 */
public final class LicenseFingerprint {

    private LicenseFingerprint() {
    }

    public static String ofSignature(String signatureBase64) {
        Objects.requireNonNull(signatureBase64, "license has no signature");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatureBase64.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
