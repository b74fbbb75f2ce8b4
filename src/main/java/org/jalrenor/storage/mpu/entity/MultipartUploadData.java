package org.jalrenor.storage.mpu.entity;

import lombok.Builder;
import lombok.Value;

/**
 * The checksums and size of a binary put together by a multipart upload.
 */
@Value
@Builder
public class MultipartUploadData {
    String sha1;
    String sha2;
    String md5;
    long size;
}
