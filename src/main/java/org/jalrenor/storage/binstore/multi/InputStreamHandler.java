package org.jalrenor.storage.binstore.multi;

import java.io.InputStream;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * Hands out streams of binaries that concurrent requests share.
 */
public interface InputStreamHandler {

    /**
     * A stream of the requested binary, joining a download of it that is already under way.
     */
    InputStream getStream(BinaryElementRequest request);
}
