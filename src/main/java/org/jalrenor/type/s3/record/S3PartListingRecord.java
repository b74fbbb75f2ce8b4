package org.jalrenor.type.s3.record;

import java.util.List;

import software.amazon.awssdk.services.s3.model.ListPartsResponse;

/**
 * One page of a part listing. When truncated, nextPartNumberMarker asks for the next page.
 */
public record S3PartListingRecord(List<S3PartSummaryRecord> parts, boolean truncated, Integer nextPartNumberMarker) {

    public static S3PartListingRecord valueOf(ListPartsResponse response) {
        List<S3PartSummaryRecord> parts = response.parts().stream()
                .map(part -> new S3PartSummaryRecord(part.partNumber(), part.eTag()))
                .toList();
        return new S3PartListingRecord(parts, Boolean.TRUE.equals(response.isTruncated()), response.nextPartNumberMarker());
    }
}
