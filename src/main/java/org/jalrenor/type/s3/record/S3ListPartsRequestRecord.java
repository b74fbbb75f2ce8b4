package org.jalrenor.type.s3.record;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import software.amazon.awssdk.services.s3.model.ListPartsRequest;

/**
 * Lists the parts of a multipart upload. Not a record: the caller reuses one request for every page and
 * advances the part number marker between pages.
 */
@RequiredArgsConstructor
public class S3ListPartsRequestRecord {
    private final String bucketName;
    private final String key;
    private final String uploadId;
    @Setter
    private Integer partNumberMarker;

    public ListPartsRequest toListPartsRequestV2() {
        return ListPartsRequest.builder()
                .bucket(bucketName)
                .key(key)
                .uploadId(uploadId)
                .partNumberMarker(partNumberMarker)
                .build();
    }
}
