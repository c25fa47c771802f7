package com.solvelix.connect.client.launcher;

/**
 * Exception raised for CRL failures.
 */
final class CrlException extends LaunchException {

    CrlException() {
    }

    CrlException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
