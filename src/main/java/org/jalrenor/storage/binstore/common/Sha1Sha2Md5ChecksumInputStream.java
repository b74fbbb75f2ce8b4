package org.jalrenor.storage.binstore.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.Getter;

/**
 * Computes sha1, sha256 and md5 (lower-case hex) of what is read through it. The checksums are
 * taken when first asked for; read all of the stream before asking.
 */
public class Sha1Sha2Md5ChecksumInputStream extends FilterInputStream {
    private final MessageDigest sha1Digest;
    private final MessageDigest sha2Digest;
    private final MessageDigest md5Digest;
    @Getter
    private long totalBytesRead;
    @Getter
    private boolean endReached;
    private String sha1;
    private String sha2;
    private String md5;

    public Sha1Sha2Md5ChecksumInputStream(InputStream in) {
        super(in);
        try {
            sha1Digest = MessageDigest.getInstance("SHA-1");
            sha2Digest = MessageDigest.getInstance("SHA-256");
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            endReached = true;
        } else {
            update(new byte[]{(byte) b}, 0, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n == -1) {
            endReached = true;
        } else {
            update(b, off, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes would be missing from the checksums, so they are read instead.
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r == -1) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    // A reset would feed the bytes read again into the checksums a second time.
    @Override
    public boolean markSupported() {
        return false;
    }

    private void update(byte[] b, int off, int len) {
        sha1Digest.update(b, off, len);
        sha2Digest.update(b, off, len);
        md5Digest.update(b, off, len);
        totalBytesRead += len;
    }

    private synchronized void finish() {
        if (sha1 == null) {
            HexFormat hex = HexFormat.of();
            sha1 = hex.formatHex(sha1Digest.digest());
            sha2 = hex.formatHex(sha2Digest.digest());
            md5 = hex.formatHex(md5Digest.digest());
        }
    }

    public String getSha1() {
        finish();
        return sha1;
    }

    public String getSha2() {
        finish();
        return sha2;
    }

    public String getMd5() {
        finish();
        return md5;
    }
}
