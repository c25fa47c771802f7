/*
 * Wraps an InputStream so that closing it also closes the extra Closeable resources given with it.
 * Every read, skip, mark, reset and availability call goes straight to the delegate, and only
 * close adds behaviour.
 */
package com.solvelix.connect.client.launcher;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * Input stream that delegates to an underlying stream and closes the given resources along with
 * it.
 */

final class HttpPayloadStream extends InputStream {

    private InputStream delegate;
    private Closeable[] resources;

    private JnlpLoader loader;

    HttpPayloadStream(final JnlpLoader loader, final InputStream delegate, final Closeable... resources) {

        super();
        this.loader = loader;
        this.delegate = delegate;
        this.resources = resources;
    }

    @Override
    public final int read() throws IOException {
        return delegate.read();
    }

    @Override
    public final int read(final byte[] b) throws IOException {
        return delegate.read(b);
    }

    @Override
    public final int read(final byte[] b, final int off, final int len) throws IOException {
        return delegate.read(b, off, len);
    }

    @Override
    public final long skip(final long n) throws IOException {
        return delegate.skip(n);
    }

    @Override
    public final int available() throws IOException {
        return delegate.available();
    }

    @Override
    @SneakyThrows
    public final void close() {

        // Every resource gets a close attempt even when an earlier one fails. The delegate's
        // failure takes precedence; otherwise the first resource failure wins. Example: if the
        // delegate closes fine, resource one throws A and resource two throws B, then A is thrown
        // after both were tried.
        IOException lastException = null;

        // Close the delegate stream
        try {
            delegate.close();
        } catch (IOException e) {
            lastException = e;
        }

        // Close the remaining resources, keeping the first failure
        if (resources != null) {
            for (Closeable resource : resources) {
                try {
                    resource.close();
                } catch (IOException ioe) {
                    if (lastException == null) {
                        lastException = ioe;
                    }
                }
            }
        }

        if (lastException != null) {
            throw lastException;
        }
    }

    @Override
    public final synchronized void mark(final int readlimit) {
        delegate.mark(readlimit);
    }

    @Override
    public final synchronized void reset() throws IOException {
        delegate.reset();
    }

    @Override
    public final boolean markSupported() {
        return delegate.markSupported();
    }
}
