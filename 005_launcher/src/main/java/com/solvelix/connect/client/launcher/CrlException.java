package com.solvelix.connect.client.launcher;

/**
 * Exception raised for CRL failures.
 */
final class CrlException extends LauncherException {

    CrlException() {
    }

    CrlException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
