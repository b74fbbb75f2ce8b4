package org.jalrenor.type.s3.exception;

import lombok.Getter;

/**
 * The S3 service answered with an error; statusCode is its HTTP status (404 for a missing key).
 */
@Getter
public class S3ServiceException extends RuntimeException {
    private final int statusCode;

    public S3ServiceException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
