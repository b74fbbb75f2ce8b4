/*
 * Converts one SDK v2 S3Object from a listing for the listing's consumers.
 */
package org.jalrenor.type.s3.record;

import java.util.Date;

import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * One listed object.
 */
public record S3ObjectRecord(String key, long size, Date lastModified) {

    public static S3ObjectRecord valueOf(S3Object s3Object) {
        Long size = s3Object.size();
        // A missing size becomes 0, and a missing lastModified stays null.
        return new S3ObjectRecord(s3Object.key(), size == null ? 0 : size,
                s3Object.lastModified() == null ? null : Date.from(s3Object.lastModified()));
    }
}
