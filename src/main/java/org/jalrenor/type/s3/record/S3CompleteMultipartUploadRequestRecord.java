/*
 * Turns the caller's part list into the SDK v2 complete request, copying each part number and etag
 * one to one, so the list must hold the etags that the part uploads or copies returned.
 */
package org.jalrenor.type.s3.record;

import java.util.List;

import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;

/**
 * Completes a multipart upload from the parts given, in their order.
 */
public record S3CompleteMultipartUploadRequestRecord(String bucketName, String key, String uploadId,
                                                     List<S3PartETagRecord> partETags) {

    public CompleteMultipartUploadRequest toCompleteMultipartUploadRequestV2() {
        // The order of the list is kept, so callers pass the parts in ascending part number, as S3
        // requires.
        List<CompletedPart> parts = partETags.stream()
                .map(part -> CompletedPart.builder().partNumber(part.partNumber()).eTag(part.eTag()).build())
                .toList();
        return CompleteMultipartUploadRequest.builder()
                .bucket(bucketName)
                .key(key)
                .uploadId(uploadId)
                .multipartUpload(CompletedMultipartUpload.builder().parts(parts).build())
                .build();
    }
}
