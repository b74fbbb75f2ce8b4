/*
 * Maps the four names one to one onto an SDK v2 copy request; no metadata, storage class or
 * encryption is set here.
 */
package org.jalrenor.type.s3.record;

import software.amazon.awssdk.services.s3.model.CopyObjectRequest;

/**
 * A single server-side copy of one object.
 */
public record S3CopyObjectRequestRecord(String sourceBucketName, String sourceKey, String destinationBucketName,
                                        String destinationKey) {

    /**
     * The source and destination may be different buckets.
     */
    public CopyObjectRequest toCopyObjectRequestV2() {
        return CopyObjectRequest.builder()
                .sourceBucket(sourceBucketName)
                .sourceKey(sourceKey)
                .destinationBucket(destinationBucketName)
                .destinationKey(destinationKey)
                .build();
    }
}
