/*
 * Ends a chain of providers as one that holds nothing: existence checks answer NOT_PRESENT, reads
 * throw not found, writes throw a storage failure, deletes report false and its storage is
 * reported as unlimited. A single shared instance is used, since the private constructor allows no
 * other.
 */
package org.jalrenor.storage.binstore.providers.base;

import java.io.InputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

/**
 * The next() of the last provider: holds nothing.
 */
public final class EndOfChainBinaryProvider extends BinaryProviderBase {
    /**
     * Package-private, so only code in this package can reach the shared instance.
     */
    static final EndOfChainBinaryProvider INSTANCE = new EndOfChainBinaryProvider();

    private EndOfChainBinaryProvider() {
        setProviderMetaData(new ProviderMetaData("end-of-chain", "end-of-chain"));
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // Answers with a response instead of throwing, so an existence check that reaches the end
        // still yields a result.
        return addResponse(BinaryElementState.NOT_PRESENT, request);
    }

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        // A not-found error rather than a storage failure: the binary is simply absent here.
        throw new BinaryNotFoundException("No provider holds " + request.getSha1());
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) {
        throw new BinaryStorageException("No provider left in the chain to store the binary");
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        // Nothing is held, so nothing was deleted.
        return false;
    }

    @Override
    public StorageInfo getStorageInfo() {
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // Reports accessible because there is nothing behind it that could be unreachable.
        return true;
    }
}
