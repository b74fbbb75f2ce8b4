package org.jalrenor.type.s3.record;

/**
 * One uploaded part as a part listing reports it.
 */
public record S3PartSummaryRecord(int partNumber, String eTag) {
}
