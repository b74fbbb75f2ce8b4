package org.jalrenor.storage.binstore.providers.base;

import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Optional;

/**
 * A provider that can list what it holds.
 */
public interface BinaryProviderFileCollectionSupport {

    /**
     * Writes a BinaryElement to out for each binary under subDir (all when null).
     */
    void collectFiles(String subDir, Map<String, String> requestHeaders, ObjectOutputStream out);

    /**
     * The length of the sha1 prefix folders binaries are kept in.
     */
    Optional<Integer> getFolderPrefixLength();
}
