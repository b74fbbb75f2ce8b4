package org.jalrenor.type.s3.record;

/**
 * A part as the complete request names it.
 */
public record S3PartETagRecord(int partNumber, String eTag) {
}
