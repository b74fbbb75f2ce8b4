package org.jalrenor.storage.binstore.ifc.model;

import java.util.Map;

/**
 * A request for one binary by its checksums; each provider asked records its answer in response().
 */
public interface BinaryElementRequest {

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    Map<String, String> getHeaders();

    BinaryProvidersResponseMap response();
}
