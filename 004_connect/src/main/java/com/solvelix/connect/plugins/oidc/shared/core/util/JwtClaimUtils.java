/*
 * Reads user attributes from a Nimbus JWT claims set and returns null, or an empty set, instead of
 * throwing when the claims, a claim or a path is missing. The name helpers take the first
 * non-blank string claim and otherwise split the "name" claim on whitespace. The claim-path
 * helpers first pass the trimmed path through isValidClaimPath. They then walk the claims' JSON
 * map one dot-separated key at a time. Non-string values are ignored, except that the set variant
 * also accepts collections.
 */
package com.solvelix.connect.plugins.oidc.shared.core.util;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

public final class JwtClaimUtils {


    private JwtClaimUtils() {
    }


    public static String resolveUsername(JWTClaimsSet claims) {
        if (claims == null) {
            return null;
        }
        // Order matters: preferred_username wins over email, and the subject is used only when
        // both are absent, blank or not strings.
        String preferredUsername = firstNonBlank(claims, "preferred_username", "email");
        return preferredUsername != null ? preferredUsername : claims.getSubject();
    }

    public static String getEmail(JWTClaimsSet claims) {
        return claims == null ? null : firstNonBlank(claims, "email");
    }

    public static String getGivenName(JWTClaimsSet claims) {
        if (claims == null) {
            return null;
        }
        if (claims.getClaim("given_name") instanceof String s && !s.isBlank()) {
            return s;
        }
        if (claims.getClaim("name") instanceof String n && !n.isBlank()) {
            // The limit of 2 means only the first whitespace run splits the name, so "Ada Lovelace
            // King" gives "Ada".
            String[] parts = n.trim().split("\\s+", 2);
            return parts[0];
        }
        return null;
    }

    public static String getFamilyName(JWTClaimsSet claims) {
        if (claims == null) {
            return null;
        }
        if (claims.getClaim("family_name") instanceof String s && !s.isBlank()) {
            return s;
        }
        if (claims.getClaim("name") instanceof String n && !n.isBlank()) {
            String[] parts = n.trim().split("\\s+", 2);
            // Everything after the first whitespace run is the family name, so "Ada Lovelace King"
            // gives "Lovelace King" and a one-word name gives null.
            return parts.length > 1 ? parts[1] : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static String getStringByClaimPath(JWTClaimsSet claims, String claimPath) {
        if (claims == null || claimPath == null) {
            return null;
        }

        // The path is trimmed before validation, so outer spaces are tolerated while inner spaces
        // are rejected.
        String path = claimPath.trim();
        if (!isValidClaimPath(path)) {
            return null;
        }

        // The walk runs over the JSON map form so nested objects are reachable: "a.b" reads key a,
        // then key b of the map found there.
        Object current = claims.toJSONObject();
        
        String[] keys = path.split("\\.");
        for (String key : keys) {
            // An intermediate value that is not a map, such as a list or a string, ends the walk
            // with null, so a path cannot index into arrays.
            if (!(current instanceof Map)) {
                return null;
            }
            
            Map<String, Object> map = (Map<String, Object>) current;
            current = map.get(key);
            if (current == null) {
                return null;
            }
        }

        // Only a non-blank string leaf counts; numbers, booleans and lists give null rather than
        // being converted.
        if (current instanceof String str) {
            String trimmed = str.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }

        return null;
    }

    /**
     * This is a syntax check only: it rejects null, blank, a leading or trailing dot, an empty
     * segment such as "a..b", and space characters. It does not check that the path exists.
     */
    public static boolean isValidClaimPath(String claimPath) {
        if (claimPath == null || claimPath.isBlank()) {
            return false;
        }
        
        if (claimPath.startsWith(".") || claimPath.endsWith(".")) {
            return false;
        }
        
        if (claimPath.contains("..")) {
            return false;
        }
        
        if (claimPath.indexOf(' ') >= 0) {
            return false;
        }
        
        return true;
    }

    /**
     * Same walk as getStringByClaimPath, but every failure gives a new empty set instead of null,
     * and the leaf goes through toStringSet.
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashSet<String> getStringSetByClaimPath(JWTClaimsSet claims, String claimPath) {
        if (claims == null || claimPath == null) {
            return new LinkedHashSet<>();
        }

        String path = claimPath.trim();
        if (!isValidClaimPath(path)) {
            return new LinkedHashSet<>();
        }

        Object current = claims.toJSONObject();
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return new LinkedHashSet<>();
            }
            Map<String, Object> m = (Map<String, Object>) current;
            current = m.get(key);
            if (current == null) {
                return new LinkedHashSet<>();
            }
        }

        return toStringSet(current);
    }


    /**
     * Names are tried in argument order, and the first non-blank string value is returned
     * untrimmed.
     */
    private static String firstNonBlank(JWTClaimsSet claims, String... names) {
        for (String name : names) {
            if (claims.getClaim(name) instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        return null;
    }

    /**
     * A string becomes at most one element. Each collection element is passed through
     * String.valueOf and trimmed, and blanks are dropped; the set keeps the first-seen order and
     * collapses duplicates, so ["a", " a", null] gives {"a", "null"}. Any other type gives an
     * empty set.
     */
    private static LinkedHashSet<String> toStringSet(Object value) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (value == null) return out;
        if (value instanceof String s) {
            String v = s.trim();
            if (!v.isEmpty()) out.add(v);
            return out;
        }
        if (value instanceof Collection<?> c) {
            for (Object o : c) {
                String v = String.valueOf(o).trim();
                if (!v.isEmpty()) out.add(v);
            }
            return out;
        }
        return out;
    }
}
