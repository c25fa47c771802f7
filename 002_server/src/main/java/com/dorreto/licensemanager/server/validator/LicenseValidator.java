package com.dorreto.licensemanager.server.validator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static validation of a license blob (JSON with signature, serverIds, expiration).
 * Steps: parse, verify signature (canonical JSON sans "signature"), check current
 * server ID is present, check not expired. Public key loaded from classpath.
 */
public class LicenseValidator {

    private static final String PUBLIC_KEY_RESOURCE = "/license_public_key.pem";

    private final String serverId;

    public LicenseValidator(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Runs the full validation inline, throwing the first failure; a thin wrapper over {@link #inspect}.
     */
    public void validateLicense(byte[] licenseBytes) throws Exception {
        Inspection inspection = inspect(licenseBytes);
        if (inspection.malformed) {
            throw new Exception("License is not valid JSON.\nIf the problem persists, contact Acme Medical at support@acme-medical.example");
        }
        if (!inspection.serverIdValid) {
            throw new Exception("License validation failed for the current server ID: " + this.serverId + "\nPlease upload a license that includes this server ID.\nIf the problem persists, contact Acme Medical at support@acme-medical.example");
        }
        if (inspection.expired) {
            throw new Exception("License has expired: " + convertDatetime(inspection.expiration) + "\nPlease renew the license.\nIf the problem persists, contact Acme Medical at support@acme-medical.example");
        }
        if (!inspection.signatureValid) {
            throw new Exception("Invalid license signature.\nIf the problem persists, contact Acme Medical at support@acme-medical.example");
        }
    }

    /**
     * Read-only view of a license blob, one flag per concern, so the caller decides which condition
     * is acceptable rather than the validator rejecting wholesale. {@code expiration} is the raw
     * {@code expiration} value (ISO-8601) or {@code null} when absent. {@code malformed}
     * means the blob is not a JSON object; when true every other flag is false.
     */
    public static final class Inspection {
        public final boolean malformed;
        public final boolean signatureValid;
        public final boolean serverIdValid;
        public final boolean expired;
        public final String expiration;

        public Inspection(boolean malformed) {
            this(malformed, false, false, false, null);
        }

        public Inspection(boolean signatureValid, boolean serverIdValid, boolean expired, String expiration) {
            this(false, signatureValid, serverIdValid, expired, expiration);
        }

        public Inspection(boolean malformed, boolean signatureValid, boolean serverIdValid, boolean expired, String expiration) {
            this.malformed = malformed;
            this.signatureValid = signatureValid;
            this.serverIdValid = serverIdValid;
            this.expired = expired;
            this.expiration = expiration;
        }

        /** True only when the blob carries a valid signature and lists this server id.
         *  Expiry is not considered here and is reported separately. */
        public boolean genuineForServer() {
            return signatureValid && serverIdValid;
        }
    }

    /**
     * Inspects a license blob and returns flags WITHOUT throwing. A blob that is not a
     * JSON object yields {@code malformed=true}; well-formed JSON yields the signature/server-id/expiry
     * flags (expiry is compared against {@link Instant#now()}).
     */
    public Inspection inspect(byte[] licenseBytes) {
        JsonNode root;
        try {
            ObjectMapper mapper = new ObjectMapper();
            root = mapper.readTree(new ByteArrayInputStream(licenseBytes));
        } catch (Exception e) {
            return new Inspection(true);
        }
        if (root == null || !root.isObject()) {
            return new Inspection(true);
        }

        // Signature. Any failure (missing field, serialization, bad key or encoding) leaves
        // signatureValid=false.
        boolean signatureValid = false;
        try {
            String sigB64 = root.get("signature").asText();
            // Re-serialize without "signature" in sorted field order, no spaces
            Map<String, JsonNode> sorted = new TreeMap<>();
            root.fields().forEachRemaining(e -> {
                if (!"signature".equals(e.getKey())) {
                    sorted.put(e.getKey(), e.getValue());
                }
            });
            // Plain mapper (no pretty): Jackson uses compact separators by default
            ObjectMapper compact = new ObjectMapper();
            String canonical = compact.writeValueAsString(sorted);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(loadPublicKey());
            verifier.update(canonical.getBytes(StandardCharsets.UTF_8));
            signatureValid = verifier.verify(Base64.getDecoder().decode(sigB64));
        } catch (Exception e) {
            // leave signatureValid=false
        }

        // Server id membership, then expiry, under one catch: a failure keeps the values
        // reached so far.
        boolean serverIdValid = false;
        boolean expired = false;
        String expiration = null;
        try {
            JsonNode ids = root.get("serverIds");
            if (ids != null && ids.isArray()) {
                for (JsonNode id : ids) {
                    if (id.asText().equals(this.serverId)) {
                        serverIdValid = true;
                        break;
                    }
                }
            }
            JsonNode exp = root.get("expiration");
            if (exp != null && !exp.isNull()) {
                expiration = exp.asText();
                expired = Instant.now().isAfter(Instant.parse(expiration));
            }
        } catch (Exception e) {
            // keep the flags as far as they were determined
        }

        return new Inspection(signatureValid, serverIdValid, expired, expiration);
    }

    /** Loads and decodes the PEM public key as a PublicKey. */
    private PublicKey loadPublicKey() throws Exception {
        try (InputStream is = getClass().getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (is == null) {
                throw new Exception("Public key resource not found: " + PUBLIC_KEY_RESOURCE);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            String pem = buffer.toString(StandardCharsets.UTF_8)
                    .replaceAll("-----BEGIN PUBLIC KEY-----", "")
                    .replaceAll("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] keyBytes = Base64.getDecoder().decode(pem);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        }
    }

    private String convertDatetime(String isoDate) {
        return ZonedDateTime.parse(isoDate).toLocalDate().toString();
    }
}
