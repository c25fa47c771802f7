package com.solvelix.connect.client.launcher;

import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.bouncycastle.cert.X509CRLHolder;

/**
 * Node holding a CRL, cached by its hash code, along with its distribution points. CrlEntry
 * instances are nested via their parent field.
 */
final class CrlEntry {

    private CrlRevocationChecker owner;

    private List entries;
    // Parent of this entry
    private CrlEntry parent;

    boolean resolved;

    private Integer hash;
    private volatile X509CRLHolder crl;

    CrlEntry(final CrlRevocationChecker owner) {
        this(owner, null, (Integer) null, null);
    }

    CrlEntry(final CrlRevocationChecker owner, final List entries, final X509CRLHolder crl, final CrlEntry parent) {
        this.owner = owner;
        this.entries = entries;
        this.parent = parent;

        // Check whether the reference to the current CRL needs to be updated
        if (crl != null) {
            this.hash = crl.hashCode();
            if (getCrl() == null) {
                // This is the first time seeing this instance, so populate the cache
                this.crl = crl;
                owner.crlCache.put(hash, crl);
            }
        }
    }

    CrlEntry(final CrlRevocationChecker owner, final List entries, final Integer hash, final CrlEntry parent) {
        this.owner = owner;
        this.entries = entries;
        this.hash = hash;
        this.parent = parent;
    }

    final List getEntries() {
        return entries;
    }

    final boolean hasEntries() {
        return CollectionUtils.isNotEmpty(entries);
    }

    final Integer getHash() {
        return hash;
    }

    final X509CRLHolder getCrl() {
        X509CRLHolder crlRef;

        // Lookup the local instance first (if available).
        if ((crlRef = crl) == null) {
            if (hash != null) {
                // Update the local reference from the cache
                crl = crlRef = (X509CRLHolder) owner.crlCache.get(hash);
            }
        }
        return crlRef;
    }

    final boolean hasCrl() {
        return this.getCrl() != null;
    }

    final CrlEntry getParent() {
        return parent;
    }

    final boolean isResolved() {
        return resolved;
    }

    /**
     * Apply interrupt handling, checking for interrupted status and throwing an InterruptedException if true.
     **/
    static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Pass an InterruptedException through the stack.
     **/
    @SneakyThrows
    static void propagateInterrupt(final Throwable t) {
        if (t instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            throw (InterruptedException) t;
        }
    }
}
