package org.jalrenor.storage.binstore.callback;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.Getter;

import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * What the host hands each provider: the shared context, the current request's trace id, a way to
 * create elements and streams, and the context lifecycle. The host announces the lifecycle through
 * announceContextCreated/announceContextDestroyed.
 */
public class BinaryProviderCallbackService {
    @Getter
    private final BinaryStoreContext binaryStoreContext;
    @Getter
    private final Supplier<String> traceIdSupplier;
    private final List<ContextListener> contextListeners = new CopyOnWriteArrayList<>();

    public BinaryProviderCallbackService(BinaryStoreContext binaryStoreContext, Supplier<String> traceIdSupplier) {
        this.binaryStoreContext = binaryStoreContext;
        this.traceIdSupplier = traceIdSupplier;
    }

    public BinaryElement createBinaryElement(String sha1, String sha2, String md5, long length,
            Map<String, String> headers) {
        return new BinaryElement(sha1, sha2, md5, length, headers);
    }

    /**
     * A stream whose checksums are computed as it is read.
     */
    public BinaryStream createBinaryStream(InputStream in) {
        return new PostProcessChecksumBinaryStream(in);
    }

    public void registerContextListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    public void announceContextCreated() {
        contextListeners.forEach(ContextListener::contextCreated);
    }

    public void announceContextDestroyed() {
        contextListeners.forEach(ContextListener::contextDestroyed);
    }
}
