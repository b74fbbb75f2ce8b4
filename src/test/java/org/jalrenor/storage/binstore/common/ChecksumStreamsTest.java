/*
 * Checks the binary-store checksum streams and the helpers around them. A post-process stream
 * learns its SHA-1, SHA-256 and MD5 only by being read, here while it is saved to a file. A
 * pre-process stream built from a file reports them right after construction. A test expects
 * saving a stream that was given a wrong SHA-1 to throw. Further tests cover sharded relative
 * paths, temp file names cut to a length limit, and a measured stream that reports a byte count
 * and one speed sample to a metric registry.
 */
package org.jalrenor.storage.binstore.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumStreamsTest {
    private static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);
    /**
     * These are the expected hex digests of HELLO; assertHello compares all three, plus the
     * length.
     */
    private static final String SHA1 = "aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d";
    private static final String SHA2 = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824";
    private static final String MD5 = "5d41402abc4b2a76b9719d911017c592";

    @TempDir
    Path dir;

    /**
     * Both the post- and pre-process cases go through this check, so both kinds of stream must
     * report the same three digests and a length of five bytes.
     */
    private static void assertHello(BinaryStream stream) {
        assertEquals(SHA1, stream.getSha1());
        assertEquals(SHA2, stream.getSha2());
        assertEquals(MD5, stream.getMd5());
        assertEquals(HELLO.length, stream.getLength());
    }

    @Test
    void checksumsOfWhatIsReadAndOfAFile() throws IOException {
        // Post-process: known only after reading; a declared length stands until then.
        PostProcessChecksumBinaryStream post = new PostProcessChecksumBinaryStream(new ByteArrayInputStream(HELLO),
                5, Map.of("repoKey", "r"));
        assertEquals(5, post.getLength());
        File saved = TmpFileHelper.createTempFile(dir.toFile(), TmpFileHelper.buildSuffix("t1", "r"));
        // Saving reads the stream through to its end. That read is what fills in the digests
        // checked on the next line. The true flag is passed as given.
        FilePersistenceHelper.saveStreamToTempFile(post, saved, true);
        assertHello(post);
        assertEquals("hello", Files.readString(saved.toPath()));

        // Pre-process from the file, and a stream read through the checksum stream.
        assertHello(new PreProcessChecksumBinaryStream(saved));
        try (Sha1Sha2Md5ChecksumInputStream in = new Sha1Sha2Md5ChecksumInputStream(new ByteArrayInputStream(HELLO))) {
            // transferTo drains all five bytes through the checksum stream before its SHA-1 and
            // byte count are read.
            in.transferTo(new NullListenerOutputStream(null, 5));
            assertEquals(SHA1, in.getSha1());
            assertEquals(5, in.getTotalBytesRead());
        }
    }

    @Test
    void localIntegrityCheckRefusesAMismatch() {
        File source = dir.resolve("src").toFile();
        assertThrows(IOException.class, () -> {
            Files.write(source.toPath(), HELLO);
            // Only the SHA-1 differs from the file's real digests; the SHA-256, MD5 and length of
            // 5 are correct.
            BinaryStream wrong = new PreProcessChecksumBinaryStream(source, "0".repeat(40), SHA2, MD5, 5);
            FilePersistenceHelper.saveStreamToTempFile(wrong, dir.resolve("dst").toFile(), true);
        });
    }

    @Test
    void relativePathsAndTempNames() {
        // A prefix length of 2 puts the first two characters of the checksum in front as a folder,
        // giving aa/ followed by the whole checksum; with 0 the checksum alone is the path.
        assertEquals("aa/" + SHA1, FilePersistenceHelper.getRelativePath(SHA1, 2));
        assertEquals(SHA1, FilePersistenceHelper.getRelativePath(SHA1, 0));
        // The suffix joins the trace id and the repo key with underscores and turns the slash in
        // libs/rel into one too; a null trace id is left out.
        assertEquals("_trace-1_libs_rel", TmpFileHelper.buildSuffix("trace-1", "libs/rel"));
        assertEquals("_libs", TmpFileHelper.buildSuffix(null, "libs"));
        // A 400-character suffix is longer than the name limit, yet the created file's name must
        // still fit MAX_FILE_NAME_LENGTH; the sub folder does not exist beforehand and the file is
        // still created.
        File temp = TmpFileHelper.createTempFile(dir.resolve("sub").toFile(), TmpFileHelper.buildSuffix("t", "x".repeat(400)));
        assertTrue(temp.isFile());
        assertTrue(temp.getName().length() <= TmpFileHelper.MAX_FILE_NAME_LENGTH);
        // A 300-character name is cut to 255 characters.
        assertEquals(255, TmpFileHelper.limitFileNameFullLength("y".repeat(300)).length());
    }

    @Test
    void measuredStreamReportsOnceAtTheEnd() throws IOException {
        StorageMetricRegistry registry = new StorageMetricRegistry();
        // Metrics are read only after the stream is closed, and one read of the whole stream must
        // give a single report.
        try (MeasuredInputStream in = new MeasuredInputStream(new ByteArrayInputStream(HELLO), registry,
                BinaryStoreMetric.downloadBinarySpeed, BinaryStoreMetric.downloadedBytes)) {
            in.readAllBytes();
        }
        List<Metric> metrics = registry.collectAndMap(List.of(BinaryStoreMetric.downloadedBytes,
                BinaryStoreMetric.downloadBinarySpeed));
        // Entry 0 is read as the byte count, 5, and entry 1 as the speed metric with one sample.
        assertEquals(2, metrics.size());
        assertEquals(5, metrics.get(0).getValue());
        assertEquals(1, metrics.get(1).getCount());
    }
}
