/*
 * Checked exception with no message, created either empty or wrapping a cause.
 */
package com.solvelix.connect.client.launcher;

final class SignatureVerificationException extends Exception {

    SignatureVerificationException() {}

    SignatureVerificationException(Throwable cause) {
        super(cause);
    }
}
