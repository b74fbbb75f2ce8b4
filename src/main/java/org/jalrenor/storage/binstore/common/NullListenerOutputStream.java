/*
 * Reads of a copy can be written here just to drive a percent listener.
 */
package org.jalrenor.storage.binstore.common;

import java.io.OutputStream;

/**
 * Discards what is written and tells the listener the share of expectedSize written so far.
 */
public class NullListenerOutputStream extends OutputStream {
    private final OutputStreamListener listener;
    private final long expectedSize;
    private long written;

    public NullListenerOutputStream(OutputStreamListener listener, long expectedSize) {
        this.listener = listener;
        this.expectedSize = expectedSize;
    }

    @Override
    public void write(int b) {
        // The array is never read, so passing null for a single byte is harmless.
        write(null, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        written += len;
        // Without a positive expectedSize no percent can be computed, so the listener is not
        // called.
        if (listener != null && expectedSize > 0) {
            // For example, 50 of 200 bytes gives 25.0; 300 of 200 is capped at 100.
            listener.onBytesRead(Math.min(100d, (double) written / expectedSize * 100));
        }
    }
}
