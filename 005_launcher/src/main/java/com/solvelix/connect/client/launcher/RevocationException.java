/*
 * Launch failure from revocation checking, flagged as revoked only when a certificate was actually
 * found revoked.
 */
package com.solvelix.connect.client.launcher;

final class RevocationException extends LaunchException {

    private boolean revoked = false;

    RevocationException(boolean revoked, String message, Throwable t) {
        super(message, t);
        this.revoked = revoked;
    }

    final boolean isRevoked() {
        return revoked;
    }
}
