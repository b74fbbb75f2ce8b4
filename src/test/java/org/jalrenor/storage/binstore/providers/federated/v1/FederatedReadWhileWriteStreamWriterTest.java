/*
 * Drives the writer that copies a remote download into a temp file while readers share it through
 * ConcurrentReadWhileWriteStream, and the handler that hands out those streams. When the source
 * breaks off or its SHA-1 does not match, the first reader fails and later readers are refused.
 * The close callback still runs, no import task is queued and the temp file is gone. When the
 * import removes the finished file just as a new reader arrives, the handler starts a second
 * download for that reader.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.ConcurrentReadWhileWriteStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A shared remote read that goes wrong fails all its readers and leaves nothing to import; one that
 * is imported just as a reader joins it gives that reader a new download.
 */
class FederatedReadWhileWriteStreamWriterTest {
    private static final byte[] BYTES = new byte[300_000];

    @TempDir
    Path dir;

    static {
        // Every byte of BYTES is 7, and its SHA-1 is the checksum both requests name.
        Arrays.fill(BYTES, (byte) 7);
    }

    @Test
    void shortSourceFailsTheReaders() throws Exception {
        // A body cut off before its end, as an HTTP client reports it
        InputStream cutOff = new SequenceInputStream(new ByteArrayInputStream(BYTES), new InputStream() {
            @Override
            public int read() throws IOException {
                // This fails only after all 300,000 bytes have been read, so the writer sees a
                // full-length body before the error.
                throw new IOException("Premature end of Content-Length delimited message body");
            }
        });
        assertReadersFailAndNothingIsImported(cutOff, DigestUtils.sha1Hex(BYTES));
    }

    @Test
    void sha1MismatchFailsTheReaders() throws Exception {
        // The content is whole, but the expected SHA-1 belongs to the string other, so only the
        // checksum check can fail it.
        assertReadersFailAndNothingIsImported(new ByteArrayInputStream(BYTES), DigestUtils.sha1Hex("other"));
    }

    private void assertReadersFailAndNothingIsImported(InputStream source, String sha1) throws Exception {
        // Tasks persist under dir/tasks; the empty poll at the end shows no import was queued.
        PersistedTaskQueue<LocalTaskData> queue = new PersistedTaskQueue<>(dir.resolve("tasks").toFile(),
                new LocalTaskData.Serializer());
        File tempFile = dir.resolve("download.tmp").toFile();
        CountDownLatch closed = new CountDownLatch(1);
        // The writer gets the source, the temp file, a close callback that counts the latch down,
        // the expected SHA-1, the repo key and the queue.
        ConcurrentReadWhileWriteStream stream = new ConcurrentReadWhileWriteStream(
                new FederatedReadWhileWriteStreamWriter(source, tempFile, closed::countDown, sha1, "fed-repo", queue),
                new StorageMetricRegistry());
        InputStream first = stream.newReader();
        assertThrows(IOException.class, first::readAllBytes);
        // A reader joining after the failure is refused
        assertThrows(BinaryStorageException.class, stream::newReader);
        // The latch shows that the close callback ran even though the download failed.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertNull(queue.poll(0, TimeUnit.MILLISECONDS));
        // The temp file of a failed download is removed.
        assertFalse(tempFile.exists());
    }

    @Test
    void readerJoiningAsTheFileIsImportedGetsANewDownload() throws Exception {
        File tempDir = dir.resolve("tmp").toFile();
        CountDownLatch imported = new CountDownLatch(1);
        CountDownLatch joined = new CountDownLatch(1);
        // The import worker removes the finished file before its download has left the holder
        PersistedTaskQueue<LocalTaskData> queue = new PersistedTaskQueue<>(dir.resolve("tasks").toFile(),
                new LocalTaskData.Serializer()) {
            // This add deletes the temp file named in the task, counts imported down, and then
            // blocks until the joiner has its stream.
            @Override
            public void add(LocalTaskData task) {
                new File(tempDir, task.getTempFileName()).delete();
                imported.countDown();
                try {
                    joined.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        AtomicInteger downloads = new AtomicInteger();
        // Each remote download is counted and served from BYTES in memory.
        FederatedBinaryProvider provider = new FederatedBinaryProvider() {
            @Override
            public InputStream runTaskOnRemotesWithException(BinaryElementRequest request) {
                downloads.incrementAndGet();
                return new ByteArrayInputStream(BYTES);
            }
        };
        FederatedReadInputStreamHandler handler = new FederatedReadInputStreamHandler(60_000, () -> "trace",
                tempDir, queue, provider, new StorageMetricRegistry());
        BinaryElementRequestImpl request = new BinaryElementRequestImpl(DigestUtils.sha1Hex(BYTES),
                Map.of(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), "fed-repo"));
        // The first stream is closed at once, but its download still completes and reaches add,
        // which deletes the file.
        handler.getStream(request).close();
        assertTrue(imported.await(5, TimeUnit.SECONDS));
        // This joins while add is blocked and the file is already gone, so it must start its own
        // download.
        InputStream joiner = handler.getStream(request);
        joined.countDown();
        assertArrayEquals(BYTES, joiner.readAllBytes());
        // There are two downloads: the first one and the joiner's new one.
        assertEquals(2, downloads.get());
    }
}
