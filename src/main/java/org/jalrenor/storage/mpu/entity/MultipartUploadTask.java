package org.jalrenor.storage.mpu.entity;

/**
 * A multipart upload the binary store tracks. Providers don't track uploads (see
 * MultipartUploadInternal#getMultipartUploadStatus), so it carries nothing at this level.
 */
public class MultipartUploadTask {
}
