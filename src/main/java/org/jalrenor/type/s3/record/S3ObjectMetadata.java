package org.jalrenor.type.s3.record;

/**
 * What a HEAD of one object tells: its storage class (null when S3 names none), whether an archive restore
 * is running, and its size.
 */
public record S3ObjectMetadata(String storageClass, boolean ongoingRestore, long contentLength) {
}
