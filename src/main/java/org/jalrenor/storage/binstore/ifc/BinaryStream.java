package org.jalrenor.storage.binstore.ifc;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

/**
 * A binary on its way into a provider, with its checksums and length (known before or after it is
 * read, depending on the implementation) and the request headers.
 */
public interface BinaryStream extends Closeable {

    InputStream getStream();

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    Map<String, String> getHeaders();
}
