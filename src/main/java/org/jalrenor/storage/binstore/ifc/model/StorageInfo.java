package org.jalrenor.storage.binstore.ifc.model;

import lombok.Value;

/**
 * Space of a storage in bytes; -1 means unlimited or unknown.
 */
@Value
public class StorageInfo {
    long freeSpace;
    long totalSpace;
    long usageSpace;
}
