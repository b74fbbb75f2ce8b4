package org.jalrenor.storage.binstore.multi;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.io.InputStream;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * Shares one download per sha1 between concurrent requests. The subclass builds the holder, whose loader
 * starts the download of a key.
 */
public abstract class AbstractInputStreamHandler implements InputStreamHandler {
    protected LoadingCache<InputStreamHandlerKey, ConcurrentReadWhileWriteStream> concurrentReaderWriteHolder;

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        return concurrentReaderWriteHolder.get(new InputStreamHandlerKey(request)).newReader();
    }
}
