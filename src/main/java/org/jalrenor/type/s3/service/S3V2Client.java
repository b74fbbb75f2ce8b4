package org.jalrenor.type.s3.service;

import java.util.Locale;

/**
 * The AWS SDK v2 client an S3 provider uses, chosen by its param awsSdkV2Client: sync (Apache), async
 * (Netty), crt, or strategy (sync, with async and CRT for large uploads and copies).
 */
public enum S3V2Client {
    SYNC, ASYNC, CRT, STRATEGY;

    /**
     * Case-insensitive; a blank value means SYNC.
     */
    public static S3V2Client fromParam(String value) {
        return value == null || value.isBlank() ? SYNC : valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
