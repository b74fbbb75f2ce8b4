/*
 * Describes one binary to look up by sha1, with optional sha2, md5, length and headers. Each
 * request also carries its own response map. The shorter constructors leave the other checksums
 * null and the length at -1, meaning unknown.
 */
package org.jalrenor.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;

/**
 * The headers are copied into a map of the request's own, so headers can be added to it.
 */
@Getter
public class BinaryElementRequestImpl implements BinaryElementRequest {
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final Map<String, String> headers;
    /**
     * The map is created with the request, so responses from one request never mix with another's.
     */
    private final BinaryProvidersResponseMap response = new BinaryProvidersResponseMap();

    public BinaryElementRequestImpl(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
        // A null map becomes an empty one, so headers is never null and addHeader can always put
        // into it.
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    public BinaryElementRequestImpl(String sha1) {
        this(sha1, null, null, -1, null);
    }

    public BinaryElementRequestImpl(String sha1, Map<String, String> headers) {
        this(sha1, null, null, -1, headers);
    }

    /**
     * Copies the element's checksums, length and headers, so the request asks for exactly that
     * element.
     */
    public BinaryElementRequestImpl(BinaryElement element) {
        this(element.getSha1(), element.getSha2(), element.getMd5(), element.getLength(), element.getHeaders());
    }

    public void addHeader(BinaryElementHeaders header, String value) {
        // An earlier value under the same header name is replaced.
        headers.put(header.getHeaderName(), value);
    }

    @Override
    public BinaryProvidersResponseMap response() {
        return response;
    }
}
