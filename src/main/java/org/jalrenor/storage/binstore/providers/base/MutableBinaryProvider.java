package org.jalrenor.storage.binstore.providers.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;

/**
 * A provider that holds sub providers, which the host may add and remove while it runs (the sharding
 * balancer works over them). Requests themselves go on along the chain.
 */
@BinaryProviderClassInfo(nativeName = "sharding")
@Getter
public class MutableBinaryProvider extends BinaryProviderBase {
    private final List<BinaryProviderBase> subBinaryProviders = new CopyOnWriteArrayList<>();

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        return next().exists(request);
    }

    @Override
    public InputStream getStream(BinaryElementRequest request) {
        return next().getStream(request);
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        return next().addStream(binaryStream);
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        return next().delete(request);
    }
}
