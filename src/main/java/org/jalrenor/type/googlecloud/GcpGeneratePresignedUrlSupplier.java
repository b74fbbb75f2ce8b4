package org.jalrenor.type.googlecloud;

import java.util.Map;

import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;

import lombok.RequiredArgsConstructor;

import org.jalrenor.storage.mpu.MultipartUploadParameters;

/**
 * Makes the upload URLs of multipart upload parts on GCS: a V4 signed PUT URL of the upload's object with the
 * upload id and part number as query params, which the S3-compatible XML API takes as an upload-part request.
 */
@RequiredArgsConstructor
public class GcpGeneratePresignedUrlSupplier {
    private final String bucketName;
    private final int expirySeconds;
    private final GoogleClient googleClient;

    public String generateUploadUrl(String path, MultipartUploadParameters parameters) {
        Map<String, String> query = Map.of(
                "uploadId", parameters.getUploadId(),
                "partNumber", String.valueOf(parameters.getPartNumber()));
        return googleClient.generateSignedUrl(BlobInfo.newBuilder(bucketName, path).build(), expirySeconds,
                Storage.SignUrlOption.httpMethod(HttpMethod.PUT),
                Storage.SignUrlOption.withQueryParams(query),
                Storage.SignUrlOption.withV4Signature()).toString();
    }
}
