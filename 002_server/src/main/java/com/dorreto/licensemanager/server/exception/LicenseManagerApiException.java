/*
 * An unchecked JAX-RS exception that carries a ready-made HTTP response: the given status, the
 * JSON media type, and a body of the form {"error": code, "message": text} written with the shared
 * mapper. The error code is also kept on the exception for callers that catch it.
 */
package com.dorreto.licensemanager.server.exception;

import com.dorreto.licensemanager.shared.util.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * An API error: it becomes an HTTP response with its status, whose JSON body carries the error code
 * and the message.
 */
public class LicenseManagerApiException extends WebApplicationException {

    private final String errorCode;

    public LicenseManagerApiException(Response.Status status, String errorCode, String message) {
        super(message, Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body(errorCode, message)).build());
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    private static String body(String errorCode, String message) {
        // A LinkedHashMap keeps "error" ahead of "message" in the JSON output.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", errorCode);
        body.put("message", message);
        try {
            return JsonUtils.toJson(body);
        } catch (Exception e) {
            // If serialization fails, the body is just the message text, while the response type
            // is still JSON.
            return message;
        }
    }
}
