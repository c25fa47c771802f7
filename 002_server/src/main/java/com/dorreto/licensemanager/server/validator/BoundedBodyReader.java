package com.dorreto.licensemanager.server.validator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Reads an HTTP response entity incrementally, enforcing both a byte
 * cap and a time budget so a degraded metadata endpoint cannot
 * exhaust memory or stall the license check.
 *
 * <p>Behaviour:
 * <ul>
 *   <li><b>Declared-length preflight:</b> if {@code Content-Length} already
 *       exceeds {@code maxBytes}, reject before reading a byte. This is only
 *       an early-out; a server can under-declare the length.
 *   <li><b>Bounded read:</b> bytes are consumed in 8 KiB chunks; the read
 *       aborts with {@link BoundExceededException} as soon as the delivered
 *       byte count would exceed {@code maxBytes}.
 *   <li><b>Deadline:</b> after each chunk the loop checks a
 *       {@link System#nanoTime() monotonic-clock} deadline and aborts the
 *       request (via {@link HttpRequestBase#abort()}) once {@code budgetMs}
 *       elapse.
 *   <li><b>Decoding:</b> the accumulated bytes are decoded as UTF-8 once at
 *       the end, so a multi-byte sequence split across chunks is not broken.
 * </ul>
 */
final class BoundedBodyReader {

    // Chunk size for bounded consumption.
    private static final int CHUNK_BYTES = 8 * 1024;

    /**
     * Thrown when a response exceeds its byte cap or its deadline.
     * Checked ({@link IOException}) so it flows through the callers'
     * {@code IOException} catches.
     */
    static final class BoundExceededException extends IOException {
        private static final long serialVersionUID = 1L;

        BoundExceededException(String message) {
            super(message);
        }
    }

    private BoundedBodyReader() {
    }

    /**
     * Reads {@code entity} incrementally into a UTF-8 {@link String},
     * aborting {@code request} if the byte cap or deadline is exceeded.
     *
     * @param entity   response entity (non-null)
     * @param request  the originating request, aborted on a bound breach;
     *                 may be {@code null}
     * @param maxBytes maximum bytes accepted; checked both against the
     *                 {@code Content-Length} preflight and the delivered bytes
     * @param budgetMs time budget, in milliseconds, for the whole read
     * @return the decoded body
     * @throws BoundExceededException if the body exceeds {@code maxBytes} or the
     *                                deadline elapses
     * @throws IOException on any underlying read failure
     */
    static String read(HttpEntity entity, HttpRequestBase request, int maxBytes, long budgetMs) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);

        // Preflight: reject up front when the declared length already exceeds
        // the cap. getContentLength() returns -1 when unknown, in which case
        // only the bounded read below applies.
        long declared = entity.getContentLength();
        if (declared > maxBytes) {
            abortQuietly(request);
            throw new BoundExceededException("response declares " + declared + " bytes, cap is " + maxBytes);
        }

        try (InputStream in = entity.getContent()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(CHUNK_BYTES);
            byte[] chunk = new byte[CHUNK_BYTES];
            int n;
            while ((n = in.read(chunk)) != -1) {
                if (n > 0) {
                    // Byte cap evaluated on the bytes actually delivered.
                    if (buf.size() + n > maxBytes) {
                        abortQuietly(request);
                        throw new BoundExceededException("response body exceeded " + maxBytes + " bytes");
                    }
                    buf.write(chunk, 0, n);
                }
                if (System.nanoTime() - deadline > 0) {
                    abortQuietly(request);
                    throw new BoundExceededException("response body read exceeded " + budgetMs + "ms");
                }
            }
            return buf.toString(StandardCharsets.UTF_8);
        }
    }

    // Best-effort abort; any failure while aborting is ignored because the
    // caller throws for the bound breach anyway.
    private static void abortQuietly(HttpRequestBase request) {
        if (request == null) {
            return;
        }
        try {
            request.abort();
        } catch (Throwable t) {
            // ignored
        }
    }
}
