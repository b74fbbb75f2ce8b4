/*
 * Builds a PUT request record with the provider's bucket and expiry, has the storage service sign
 * it, and returns the URL as text.
 */
package org.jalrenor.type.s3.service;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.record.S3GeneratePresignedUrlRequestRecord;

import software.amazon.awssdk.http.SdkHttpMethod;

/**
 * Makes the presigned URL a client PUTs one part of a multipart upload to.
 */
@RequiredArgsConstructor
public class S3GeneratePresignedUrlSupplier {
    private final String bucketName;
    /**
     * The number of seconds before the URL stops working.
     */
    private final int expirySeconds;
    private final S3StorageService s3Service;

    public String generateUploadUrl(String path, MultipartUploadParameters parameters) {
        // The upload id and part number become signed query parameters, so the URL accepts only
        // that one part; when either is null, the URL is a plain PUT of the object.
        return s3Service.generatePresignedUrl(new S3GeneratePresignedUrlRequestRecord(bucketName, path,
                SdkHttpMethod.PUT, Duration.ofSeconds(expirySeconds), null, parameters.getUploadId(),
                parameters.getPartNumber())).toString();
    }
}
