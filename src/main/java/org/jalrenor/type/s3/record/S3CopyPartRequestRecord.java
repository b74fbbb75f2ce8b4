/*
 * Turns one slice of a large copy into an SDK v2 UploadPartCopy request; the etag it returns, with
 * partNumber, later goes into the complete request.
 */
package org.jalrenor.type.s3.record;

import software.amazon.awssdk.services.s3.model.UploadPartCopyRequest;

/**
 * Copies the inclusive byte range firstByte..lastByte of the source as one part of a multipart upload.
 */
public record S3CopyPartRequestRecord(String sourceBucketName, String sourceKey, String destinationBucketName,
                                      String destinationKey, String uploadId, long firstByte, long lastByte,
                                      int partNumber) {

    public UploadPartCopyRequest toUploadPartCopyRequest() {
        return UploadPartCopyRequest.builder()
                .sourceBucket(sourceBucketName)
                .sourceKey(sourceKey)
                .destinationBucket(destinationBucketName)
                .destinationKey(destinationKey)
                .uploadId(uploadId)
                .partNumber(partNumber)
                .copySourceRange("bytes=" + firstByte + "-" + lastByte)
                .build();
    }
}
