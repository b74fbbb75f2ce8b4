package org.jalrenor.storage.binstore.providers.collector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;

/**
 * Streams the file list of a provider: its collectFiles writes BinaryElements into a pipe on another
 * thread while the caller reads them back.
 */
@Slf4j
@UtilityClass
public class BinaryProviderFileListCollector {

    /**
     * Starts the provider's collectFiles of subDir on the executor, writing into out, and returns the
     * reading end. The end of the list (or a failed listing) reads as EOF.
     */
    public static ObjectInputStream getFileListStream(BinaryProviderBase provider, String subDir,
            Map<String, String> requestHeaders, PipedInputStream in, PipedOutputStream out,
            Supplier<? extends ExecutorService> executorSupplier) throws IOException {
        if (!(provider instanceof BinaryProviderFileCollectionSupport collectionSupport)) {
            throw new IllegalArgumentException("Provider " + provider.getId() + " can't list its files");
        }
        executorSupplier.get().submit(() -> {
            try (ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
                collectionSupport.collectFiles(subDir, requestHeaders, objectOut);
            } catch (IOException | RuntimeException e) {
                log.error("Failed to collect files of provider {}: {}", provider.getId(), e.getMessage());
                log.debug("", e);
            }
        });
        return new ObjectInputStream(in);
    }
}
