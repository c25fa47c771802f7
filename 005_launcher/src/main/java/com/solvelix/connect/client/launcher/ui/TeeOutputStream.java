/*
 * Sends every write and flush to two streams in order, first then second. An exception from the
 * first stops the call before the second sees the bytes.
 */
package com.solvelix.connect.client.launcher.ui;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes everything to two streams: the original one and the console's.
 */
public class TeeOutputStream extends OutputStream {

    private OutputStream first;
    private OutputStream second;

    public TeeOutputStream(OutputStream first, OutputStream second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void write(int b) throws IOException {
        first.write(b);
        second.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        first.write(b, off, len);
        second.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        // When the second stream is a ConsoleOutputStream, its text reaches the console only on
        // this flush.
        first.flush();
        second.flush();
    }
}
