package org.jalrenor.storage.binstore.multi;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * Shares one download per sha1 between concurrent requests. The subclass builds the holder, whose loader
 * starts the download of a key.
 */
public abstract class AbstractInputStreamHandler implements InputStreamHandler {
    protected LoadingCache<InputStreamHandlerKey, ConcurrentReadWhileWriteStream> concurrentReaderWriteHolder;

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        InputStreamHandlerKey key = new InputStreamHandlerKey(request);
        ConcurrentReadWhileWriteStream stream = concurrentReaderWriteHolder.get(key);
        try {
            return stream.newReader();
        } catch (BinaryStorageException e) {
            if (!(e.getCause() instanceof FileNotFoundException)) {
                throw e;
            }
            // Joined a finished download whose file was imported and removed before the download left
            // the holder: the binary is still wanted, so a new download is started
            concurrentReaderWriteHolder.asMap().remove(key, stream);
            return concurrentReaderWriteHolder.get(key).newReader();
        }
    }
}
