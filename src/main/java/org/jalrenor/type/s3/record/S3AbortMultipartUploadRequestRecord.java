package org.jalrenor.type.s3.record;

import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;

/**
 * Aborts one multipart upload (also a multipart copy) at key.
 */
public record S3AbortMultipartUploadRequestRecord(String bucketName, String key, String uploadId) {

    public AbortMultipartUploadRequest toAbortMultipartUploadRequestV2() {
        return AbortMultipartUploadRequest.builder().bucket(bucketName).key(key).uploadId(uploadId).build();
    }
}
