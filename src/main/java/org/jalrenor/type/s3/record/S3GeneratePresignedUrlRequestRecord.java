package org.jalrenor.type.s3.record;

import java.time.Duration;

import software.amazon.awssdk.awscore.AwsRequestOverrideConfiguration;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

/**
 * A presigned URL to ask for: a GET of key (contentDisposition, when set, is what the download answers
 * with) or a PUT to key, which is the PUT of one part when uploadId and partNumber are set.
 */
public record S3GeneratePresignedUrlRequestRecord(String bucketName, String key, SdkHttpMethod method,
                                                  Duration expiration, String contentDisposition,
                                                  String uploadId, Integer partNumber) {

    /**
     * A missing method means GET, the redirect's case.
     */
    public SdkHttpMethod resolveHttpMethod() {
        return method == null ? SdkHttpMethod.GET : method;
    }

    public GetObjectPresignRequest toGetObjectPresignRequest() {
        GetObjectRequest.Builder request = GetObjectRequest.builder().bucket(bucketName).key(key);
        if (contentDisposition != null) {
            request.responseContentDisposition(contentDisposition);
        }
        return GetObjectPresignRequest.builder().signatureDuration(expiration).getObjectRequest(request.build()).build();
    }

    public PutObjectPresignRequest toPutObjectPresignRequest() {
        PutObjectRequest.Builder request = PutObjectRequest.builder().bucket(bucketName).key(key);
        // A part upload is a PUT of the object key with these two query parameters; they are signed with it.
        if (uploadId != null && partNumber != null) {
            request.overrideConfiguration(AwsRequestOverrideConfiguration.builder()
                    .putRawQueryParameter("partNumber", String.valueOf(partNumber))
                    .putRawQueryParameter("uploadId", uploadId)
                    .build());
        }
        return PutObjectPresignRequest.builder().signatureDuration(expiration).putObjectRequest(request.build()).build();
    }
}
