package org.jalrenor.storage.mpu;

import lombok.Builder;
import lombok.Value;

/**
 * What an upload URL for one part is signed for.
 */
@Value
@Builder(toBuilder = true)
public class MultipartUploadParameters {
    String uploadId;
    int partNumber;
}
