package com.solvelix.connect.plugins.oidc.server.exception;

/**
 * The OIDC settings cannot be put to work.
 */
public class OIDCException extends Exception {

    public OIDCException(String message) {
        super(message);
    }

    public OIDCException(String message, Throwable cause) {
        super(message, cause);
    }
}
