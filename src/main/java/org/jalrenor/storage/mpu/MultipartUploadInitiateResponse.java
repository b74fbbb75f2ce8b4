package org.jalrenor.storage.mpu;

import lombok.Value;

/**
 * The id of a started multipart upload and the temp path its parts go to.
 */
@Value
public class MultipartUploadInitiateResponse {
    String uploadId;
    String path;
}
