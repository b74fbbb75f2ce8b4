package org.jalrenor.type.s3.record;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

/**
 * Starts a multipart upload at key. sseKmsId is the provider's SSE-KMS setting: blank or "false" asks for no
 * encryption, "true" for the bucket's default KMS key, any other value names the KMS key.
 */
public record S3InitiateMultipartUploadRequestRecord(String bucketName, String key, String sseKmsId) {

    public CreateMultipartUploadRequest toCreateMultipartUploadRequest() {
        CreateMultipartUploadRequest.Builder builder = CreateMultipartUploadRequest.builder().bucket(bucketName).key(key);
        if (StringUtils.isNotBlank(sseKmsId) && !"false".equalsIgnoreCase(sseKmsId)) {
            builder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            if (!"true".equalsIgnoreCase(sseKmsId)) {
                builder.ssekmsKeyId(sseKmsId);
            }
        }
        return builder.build();
    }
}
