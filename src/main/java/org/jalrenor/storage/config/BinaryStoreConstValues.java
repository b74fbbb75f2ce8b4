package org.jalrenor.storage.config;

import lombok.Getter;

/**
 * Binary store wide settings and their defaults; the config service may override them.
 */
@Getter
public enum BinaryStoreConstValues {
    binaryProviderArtifactsExistenceCacheSize("10000"),
    binaryProviderArtifactsExistenceCacheExpirySeconds("300"),
    mpuEnabled("true"),
    s3existsCheckAfterAddingStream("false"),
    skipAutoBucketCreation("false");

    private final String defaultValue;

    BinaryStoreConstValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
