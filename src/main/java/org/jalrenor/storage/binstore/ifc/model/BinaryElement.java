package org.jalrenor.storage.binstore.ifc.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * A stored binary: its checksums, length and headers. Serializable so file listings can stream
 * elements through an ObjectOutputStream.
 */
@Getter
@ToString
public class BinaryElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final HashMap<String, String> headers;

    public BinaryElement(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }
}
