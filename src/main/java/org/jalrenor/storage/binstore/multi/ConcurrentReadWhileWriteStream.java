package org.jalrenor.storage.binstore.multi;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

/**
 * One download shared by any number of readers: a single writer thread copies the source into a temp file
 * while each reader reads what is written so far, blocking until more arrives or the writer ends. A reader
 * gets the end of the stream only when the writer has finished and kept the file; when the source failed
 * or the download was discarded (e.g. a wrong sha1) every reader fails instead.
 */
public class ConcurrentReadWhileWriteStream {
    private final CommonReadWhileWriteStreamWriter writer;
    private final StorageMetricRegistry storageMetricRegistry;
    // Guarded by this
    private boolean started;
    private long written;
    private boolean finished;
    private boolean discarded;

    public ConcurrentReadWhileWriteStream(CommonReadWhileWriteStreamWriter writer,
                                          StorageMetricRegistry storageMetricRegistry) {
        this.writer = writer;
        this.storageMetricRegistry = storageMetricRegistry;
    }

    /**
     * A new reader of this download from its first byte; the first reader starts the writer.
     */
    public synchronized InputStream newReader() {
        if (finished && discarded) {
            throw new BinaryStorageException("Shared download failed", downloadFailed());
        }
        FileInputStream file;
        try {
            // Opened before the writer starts, so a writer that fails at once can't remove it first
            file = new FileInputStream(writer.getTempFile());
        } catch (FileNotFoundException e) {
            // The finished file was imported and removed meanwhile; the handler starts a new download
            throw new BinaryStorageException("Shared download is gone", e);
        }
        if (!started) {
            started = true;
            Thread thread = new Thread(this::write, "read-while-write-" + writer.getSha1());
            thread.setDaemon(true);
            thread.start();
        }
        return new Reader(file);
    }

    private void write() {
        long start = System.currentTimeMillis();
        writer.copy(this::chunkWritten);
        boolean discard = writer.finish();
        if (!discard) {
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSaveTempSpeed, written, start);
        }
        synchronized (this) {
            finished = true;
            discarded = discard;
            notifyAll();
        }
        writer.runClosedAction();
    }

    private synchronized void chunkWritten(int length) {
        written += length;
        notifyAll();
    }

    /**
     * Waits until bytes past the position are written or the writer is done.
     *
     * @return how many bytes past the position can be read, -1 at the end of a good download
     */
    private synchronized long awaitBytes(long position) throws IOException {
        while (written <= position && !finished) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for " + writer.getTempFile());
            }
        }
        if (finished && discarded) {
            throw downloadFailed();
        }
        return written > position ? written - position : -1;
    }

    private IOException downloadFailed() {
        return new IOException("The download into " + writer.getTempFile().getName() + " failed", writer.somethingWrong);
    }

    private class Reader extends InputStream {
        private final FileInputStream file;
        private long position;

        Reader(FileInputStream file) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            long available = awaitBytes(position);
            if (available < 0) {
                return -1;
            }
            int read = file.read(bytes, offset, (int) Math.min(length, available));
            if (read > 0) {
                position += read;
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
