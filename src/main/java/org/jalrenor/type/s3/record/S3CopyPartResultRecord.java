package org.jalrenor.type.s3.record;

import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;

/**
 * The etag of one copied part; the part number is the one the request carried.
 */
public record S3CopyPartResultRecord(int partNumber, String eTag) {

    public static S3CopyPartResultRecord valueOf(UploadPartCopyResponse response, int partNumber) {
        return new S3CopyPartResultRecord(partNumber, response.copyPartResult().eTag());
    }
}
