/*
 * An unchecked storage failure, with or without the exception that caused it.
 */
package org.jalrenor.storage.binstore.exceptions;

public class BinaryStorageException extends RuntimeException {

    public BinaryStorageException(String message) {
        super(message);
    }

    /**
     * AbstractInputStreamHandler reads the cause to tell a vanished temp file from other failures.
     */
    public BinaryStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
