/*
 * Holds one Jackson ObjectMapper for the plugin and wraps its write and read calls. Every caller
 * shares the same mapper configuration, so changing it through getMapper affects every other
 * caller too.
 */
package com.solvelix.connect.plugins.oidc.shared.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one JSON mapper of the OIDC plugin, shared by the server and the client.
 */
public final class JsonUtils {

    /**
     * JSON fields with no matching bean property are skipped instead of failing the read;
     * properties the JSON lacks keep their bean defaults.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toJson(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    /**
     * Throws JsonProcessingException on malformed text; unknown fields alone do not cause it.
     */
    public static <T> T fromJson(String json, Class<T> type) throws JsonProcessingException {
        return MAPPER.readValue(json, type);
    }
}
