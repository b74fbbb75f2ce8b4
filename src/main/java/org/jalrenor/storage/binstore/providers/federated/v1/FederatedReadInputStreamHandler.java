package org.jalrenor.storage.binstore.providers.federated.v1;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.AbstractInputStreamHandler;
import org.jalrenor.storage.binstore.multi.ConcurrentReadWhileWriteStream;
import org.jalrenor.storage.binstore.multi.InputStreamHandlerKey;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object allows parallel reads from the main input stream.
 * Single writer writing to temporary file {@link TmpFileHelper}.
 * Multiple readers waiting for the written file.
 * On completion (also on failure) the objects are resolved and the entry is removed from this map.
 * <p/>
 * Dedicated to improve preformance of the federated binary provider.
 */
public class FederatedReadInputStreamHandler extends AbstractInputStreamHandler {
    private static final Logger log = LoggerFactory.getLogger(FederatedReadInputStreamHandler.class);

    /**
     * Builds the per-key cache of shared downloads. While an entry lives, all reads for the same
     * key join one ConcurrentReadWhileWriteStream. The loader runs once per key: it opens the
     * remote stream and a temp file in lazyTempDir. The temp file suffix comes from the current
     * trace id and the request's repository key header.
     */
    public FederatedReadInputStreamHandler(long parallelDownloadWindowInMillis,
                                           @NonNull Supplier<String> traceIdSource,
                                           File lazyTempDir,
                                           PersistedTaskQueue<LocalTaskData> lazyBinaries,
                                           FederatedBinaryProviderBase provider,
                                           StorageMetricRegistry storageMetricRegistry) {

        // expireAfterWrite will ensure that after 'parallelDownloadWindowInMillis' the entry will be removed, even if the file is still being written
        concurrentReaderWriteHolder = Caffeine.newBuilder()
                .expireAfterWrite(parallelDownloadWindowInMillis, TimeUnit.MILLISECONDS)
                .weakValues() // Values are weakly referenced and may be collected once no longer in use.
                .<InputStreamHandlerKey, ConcurrentReadWhileWriteStream>build(streamHandlerKey ->
                        new ConcurrentReadWhileWriteStream(
                                new FederatedReadWhileWriteStreamWriter(
                                        provider.runTaskOnRemotesWithException(streamHandlerKey.getRequest()),
                                        TmpFileHelper.createTempFile(lazyTempDir, TmpFileHelper.buildSuffix(traceIdSource.get(), streamHandlerKey.getRequest().getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()))),
                                        () -> {// Closed action: Explicitly removal of the entry from the cache, as on failure we don't want to keep the entry for another time window.
                                            log.debug("removing from holder: {}", streamHandlerKey.getSha1());
                                            // The closed action runs on success too, so a later
                                            // request for the same key starts a new remote read
                                            // instead of joining a finished stream.
                                            concurrentReaderWriteHolder.invalidate(streamHandlerKey);
                                        },
                                        streamHandlerKey.getSha1(),
                                        streamHandlerKey.getRequest().getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()),
                                        lazyBinaries
                                ),
                                storageMetricRegistry
                        )
                );
    }
}
