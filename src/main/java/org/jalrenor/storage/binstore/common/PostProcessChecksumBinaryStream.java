package org.jalrenor.storage.binstore.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.BinaryStream;

/**
 * A binary whose checksums are computed while it is read: they are valid once the stream has been
 * read to its end (or to its declared length).
 */
public class PostProcessChecksumBinaryStream implements BinaryStream {
    private final Sha1Sha2Md5ChecksumInputStream stream;
    private final long declaredLength;
    private final Map<String, String> headers;

    public PostProcessChecksumBinaryStream(InputStream in) {
        this(in, -1, null);
    }

    public PostProcessChecksumBinaryStream(InputStream in, Map<String, String> headers) {
        this(in, -1, headers);
    }

    /**
     * @param declaredLength the length when known before reading (lets a provider stream it
     *                       directly), else -1
     */
    public PostProcessChecksumBinaryStream(InputStream in, long declaredLength, Map<String, String> headers) {
        this.stream = new Sha1Sha2Md5ChecksumInputStream(in);
        this.declaredLength = declaredLength;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    @Override
    public String getSha1() {
        return stream.getSha1();
    }

    @Override
    public String getSha2() {
        return stream.getSha2();
    }

    @Override
    public String getMd5() {
        return stream.getMd5();
    }

    /**
     * The declared length until the stream has been read, then the bytes read.
     */
    @Override
    public long getLength() {
        if (stream.isEndReached() || (declaredLength < 0 && stream.getTotalBytesRead() > 0)
                || (declaredLength >= 0 && stream.getTotalBytesRead() >= declaredLength)) {
            return stream.getTotalBytesRead();
        }
        return declaredLength;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
