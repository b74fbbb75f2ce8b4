package org.jalrenor.storage.mpu.exceptions;

import lombok.Getter;

/**
 * A multipart upload step failed; statusCode is the storage's HTTP status when it answered, else 0.
 */
@Getter
public class MultipartUploadException extends RuntimeException {
    private final int statusCode;

    public MultipartUploadException(String message) {
        this(message, 0);
    }

    public MultipartUploadException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
