/*
 * Holds a file plus its sha1, sha256, md5 and length, taken either from the caller or by reading
 * the whole file once in the constructor. The file is opened for the caller only when getStream()
 * is first called. The stream and close() are synchronized on the same object.
 */
package org.jalrenor.storage.binstore.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.BinaryStream;

/**
 * A binary held in a file whose checksums are known before it is read: computed from the file, or
 * given by the caller.
 */
@Getter
public class PreProcessChecksumBinaryStream implements BinaryStream {
    private final File file;
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    /**
     * Starts empty; the getter returns this map itself, so callers add headers to it directly.
     */
    private final Map<String, String> headers = new HashMap<>();
    private InputStream stream;

    /**
     * The values given here are taken as they are and are not checked against the file.
     */
    public PreProcessChecksumBinaryStream(File file, String sha1, String sha2, String md5, long length) {
        this.file = file;
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
    }

    public PreProcessChecksumBinaryStream(File file) {
        this.file = file;
        try (Sha1Sha2Md5ChecksumInputStream in = new Sha1Sha2Md5ChecksumInputStream(new FileInputStream(file))) {
            // Draining through the checksum stream feeds every byte of the file into all three
            // digests.
            in.transferTo(OutputStream.nullOutputStream());
            this.sha1 = in.getSha1();
            this.sha2 = in.getSha2();
            this.md5 = in.getMd5();
            // The length is the number of bytes actually read, not a size reported by the file
            // system.
            this.length = in.getTotalBytesRead();
        } catch (IOException e) {
            // IOException is checked, so it is wrapped in an unchecked exception to leave the
            // constructor without a throws clause.
            throw new UncheckedIOException("Failed to compute checksums of " + file, e);
        }
    }

    /**
     * Opens the file on first call; close() closes it.
     */
    @Override
    public synchronized InputStream getStream() {
        // Each call returns the same stream, so a second reader continues from where the first
        // stopped.
        if (stream == null) {
            try {
                stream = new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return stream;
    }

    @Override
    public synchronized void close() throws IOException {
        // If getStream was never called, no file was opened and there is nothing to close.
        if (stream != null) {
            stream.close();
        }
    }
}
