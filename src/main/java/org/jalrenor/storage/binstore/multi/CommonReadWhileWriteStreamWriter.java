package org.jalrenor.storage.binstore.multi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.function.IntConsumer;

import lombok.extern.slf4j.Slf4j;

/**
 * The writer side of a {@link ConcurrentReadWhileWriteStream}: copies the source stream into a temp file,
 * summing its sha1 on the way. Once the copy ends, {@link #myAfterClose()} decides whether the temp file is
 * kept, then the closed action runs.
 */
@Slf4j
public abstract class CommonReadWhileWriteStreamWriter {
    private static final int BUFFER_SIZE = 64 * 1024;

    private final InputStream in;
    private final OutputStream out;
    private final ClosedAction closedAction;
    protected final File tempFile;
    private final String sha1;
    protected final boolean validateChecksum;
    protected final Sha1Sum sha1Sum = new Sha1Sum();
    // Set by the copying thread, read after it ends
    protected volatile Exception somethingWrong;
    protected volatile boolean fullyRead;

    protected CommonReadWhileWriteStreamWriter(InputStream in, File tempFile, ClosedAction closedAction,
                                               String expectedSha1, boolean validateChecksum) throws IOException {
        this.in = in;
        this.tempFile = tempFile;
        this.closedAction = closedAction;
        this.sha1 = expectedSha1;
        this.validateChecksum = validateChecksum;
        // Plain file stream, no buffer: each written chunk is visible at once to readers of the file
        this.out = new FileOutputStream(tempFile);
    }

    /**
     * @return true to discard the temp file (the download is not usable), false to keep it
     */
    protected abstract boolean myAfterClose();

    /**
     * Moves the finished temp file to its final place.
     */
    public abstract void moveTempFileTo(File cachedFile);

    File getTempFile() {
        return tempFile;
    }

    String getSha1() {
        return sha1;
    }

    /**
     * Copies the whole source into the temp file; after each chunk, tells its size to the listener. A
     * failure of the source or the file ends up in {@link #somethingWrong}.
     */
    void copy(IntConsumer chunkWritten) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream source = in; OutputStream target = out) {
            int read;
            while ((read = source.read(buffer)) != -1) {
                target.write(buffer, 0, read);
                sha1Sum.update(buffer, read);
                chunkWritten.accept(read);
            }
            fullyRead = true;
        } catch (IOException | RuntimeException e) {
            somethingWrong = e;
        }
    }

    /**
     * Ends the download: the subclass decides on the temp file, which is deleted when discarded.
     *
     * @return true when the download was discarded
     */
    boolean finish() {
        boolean discard;
        try {
            discard = myAfterClose();
        } catch (RuntimeException e) {
            log.error("Failed to finish the download into {}", tempFile, e);
            discard = true;
        }
        if (discard && !tempFile.delete() && tempFile.exists()) {
            log.warn("Could not delete temp file {}", tempFile);
        }
        return discard;
    }

    void runClosedAction() {
        closedAction.onClosed();
    }

    /**
     * The sha1 of the bytes written so far; {@link #calc()} once they are all written.
     */
    protected static class Sha1Sum {
        private final MessageDigest digest;
        private String checksum;

        Sha1Sum() {
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        void update(byte[] bytes, int length) {
            digest.update(bytes, 0, length);
        }

        public void calc() {
            checksum = HexFormat.of().formatHex(digest.digest());
        }

        public String getChecksum() {
            return checksum;
        }
    }
}
