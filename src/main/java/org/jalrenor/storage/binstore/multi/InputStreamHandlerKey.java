package org.jalrenor.storage.binstore.multi;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * A shared download's key: the binary's sha1. It keeps the request that started the download, whose
 * headers the download uses.
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class InputStreamHandlerKey {
    @EqualsAndHashCode.Include
    private final String sha1;
    private final BinaryElementRequest request;

    public InputStreamHandlerKey(BinaryElementRequest request) {
        this.sha1 = request.getSha1();
        this.request = request;
    }
}
