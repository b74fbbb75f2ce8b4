package org.jalrenor.storage.binstore.metrics;

import lombok.Getter;

/**
 * The metrics providers report. A counter adds up; a speed (bytes per second) or a timing (millis)
 * reports the average of its observations.
 */
@Getter
public enum BinaryStoreMetric {
    downloadedBinaries(false),
    downloadedBytes(false),
    downloadBinarySpeed(true),
    uploadBinary(false),
    uploadedBytes(false),
    uploadBinarySpeed(true),
    internalCopyDuration(true),
    internalSaveTempSpeed(true),
    internalSmallUploadSpeed(true),
    internalUploadSpeed(true),
    signedUrlRedirect(false),
    signedUrlRedirectBytes(false);

    private final boolean average;

    BinaryStoreMetric(boolean average) {
        this.average = average;
    }
}
