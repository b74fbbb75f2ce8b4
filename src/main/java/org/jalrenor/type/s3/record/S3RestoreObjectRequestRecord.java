/*
 * Wraps the day count into the SDK v2 restore request for bucketName and key; no tier or other
 * option is set.
 */
package org.jalrenor.type.s3.record;

import software.amazon.awssdk.services.s3.model.RestoreObjectRequest;
import software.amazon.awssdk.services.s3.model.RestoreRequest;

/**
 * Restores an archived object for the given number of days.
 */
public record S3RestoreObjectRequestRecord(String bucketName, String key, int days) {

    public RestoreObjectRequest toRestoreObjectRequestV2() {
        // days sets how long the restored copy stays readable.
        return RestoreObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .restoreRequest(RestoreRequest.builder().days(days).build())
                .build();
    }
}
