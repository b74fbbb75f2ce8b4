/*
 * Keeps only the upload id of the SDK v2 response, which every later part, listing, complete or
 * abort call needs.
 */
package org.jalrenor.type.s3.record;

import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;

public record S3InitiateMultipartUploadResultRecord(String uploadId) {

    public static S3InitiateMultipartUploadResultRecord valueOf(CreateMultipartUploadResponse response) {
        return new S3InitiateMultipartUploadResultRecord(response.uploadId());
    }
}
