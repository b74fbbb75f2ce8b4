package org.jalrenor.storage.binstore.providers.base;

import lombok.Value;

/**
 * A persisted task to import the binary with this sha1 of a repo from a federation member; the member
 * is known only by the hash of its URL.
 */
@Value
public class PersistedRemoteTask {
    long id;
    String sha1;
    String repoKey;
    int urlHash;
}
