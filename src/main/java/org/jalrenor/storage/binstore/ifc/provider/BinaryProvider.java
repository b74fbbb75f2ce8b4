/*
 * Defines what each link of a provider chain does: look up, read, store and delete binaries, and
 * report space and access; by default BinaryProviderBase hands the space and access questions to
 * next().
 */
package org.jalrenor.storage.binstore.ifc.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

/**
 * One link of a provider chain: answers for a binary or hands the request on.
 */
public interface BinaryProvider {

    /**
     * Returns the request's shared response map, to which each provider asked adds its own state
     * by id.
     */
    BinaryProvidersResponseMap exists(BinaryElementRequest request);

    InputStream getStream(BinaryElementRequest request);

    BinaryElement addStream(BinaryStream binaryStream) throws IOException;

    boolean delete(BinaryElementRequest request);

    StorageInfo getStorageInfo();

    boolean isAccessible(Map<String, String> headers);
}
