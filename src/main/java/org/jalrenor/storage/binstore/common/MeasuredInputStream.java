/*
 * Wraps a stream to measure reads through it, counting each byte returned by read or passed over
 * by skip. Both the end of the stream and close() call report(), but the reported flag lets only
 * the first call record anything. A stream that is neither read to its end nor closed reports
 * nothing.
 */
package org.jalrenor.storage.binstore.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

/**
 * Counts the bytes read through it and, once, when the end is reached or it is closed, reports the
 * read speed (from startMillis) and the byte count to the registry.
 */
public class MeasuredInputStream extends FilterInputStream {
    private final long startMillis;
    private final StorageMetricRegistry registry;
    private final BinaryStoreMetric speedMetric;
    private final BinaryStoreMetric bytesMetric;
    private long bytesRead;
    private boolean reported;

    public MeasuredInputStream(InputStream in, long startMillis, StorageMetricRegistry registry,
            BinaryStoreMetric speedMetric, BinaryStoreMetric bytesMetric) {
        super(in);
        this.startMillis = startMillis;
        this.registry = registry;
        this.speedMetric = speedMetric;
        this.bytesMetric = bytesMetric;
    }

    public MeasuredInputStream(InputStream in, StorageMetricRegistry registry, BinaryStoreMetric speedMetric,
            BinaryStoreMetric bytesMetric) {
        // The clock starts at construction, so the time before the first read counts toward the
        // speed.
        this(in, System.currentTimeMillis(), registry, speedMetric, bytesMetric);
    }

    public InputStream getInternalInputStream() {
        return in;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            report();
        } else {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream.read(byte[]) delegates here, so reads of a whole array are counted
        // too.
        int n = in.read(b, off, len);
        if (n == -1) {
            report();
        } else {
            bytesRead += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        // Skipped bytes count as read, so they add to both the byte metric and the speed.
        bytesRead += skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        try {
            in.close();
        } finally {
            // The report is made in finally, so a close that throws still reports.
            report();
        }
    }

    /**
     * If a stream is read to -1 and then closed, this runs twice but records once.
     */
    private synchronized void report() {
        if (!reported) {
            reported = true;
            registry.observeSpeed(speedMetric, bytesRead, startMillis);
            registry.inc(bytesMetric, bytesRead);
        }
    }
}
