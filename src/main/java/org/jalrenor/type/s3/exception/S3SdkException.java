package org.jalrenor.type.s3.exception;

/**
 * The S3 call failed on the client side (no answer from the service, bad configuration, I/O).
 */
public class S3SdkException extends RuntimeException {

    public S3SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
