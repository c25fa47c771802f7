/*
 * Thread that drains an InputStream in 4096-byte chunks until the stream ends. It can optionally
 * keep the text it reads so that getOutput returns it afterwards; without capture, getOutput
 * returns an empty string.
 */
package com.solvelix.connect.client.launcher;

import java.io.InputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public final class StreamPumper extends Thread {

    private final Logger log = Logger.getLogger(getClass());

    private InputStream stream;
    private boolean captureOutput;
    private StringBuilder captured;

    public StreamPumper(final InputStream stream) {
        this(stream, false);
    }

    public StreamPumper(final InputStream stream, final boolean captureOutput) {

        this.stream = stream;
        this.captureOutput = captureOutput;

        if (captureOutput) {
            captured = new StringBuilder();
        }
    }

    public final String getOutput() {

        if (captureOutput) {
            return captured.toString();
        }

        return "";
    }

    @Override
    public final void run() {

        int read = 0;
        final byte[] buffer = new byte[4096];

        try {
            do {
                // This check runs before each blocking read, so a pending interrupt ends the loop
                // with an InterruptedException.
                CrlEntry.checkInterrupted();

                read = stream.read(buffer);
                if (captureOutput && read > 0) {
                    captured.append(new String(ArrayUtils.subarray(buffer, 0, read)));
                }
            } while (read > 0);
        } catch (Exception e) {
            // An interrupt re-sets the thread's interrupted flag instead of being logged. Other
            // failures, such as a read error, are logged and end the pump.
            if (e instanceof InterruptedException) {
                this.interrupt();
            } else {
                log.error(e);
            }
        }
    }
}
