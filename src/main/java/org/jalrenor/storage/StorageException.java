/*
 * An unchecked exception that carries a message and a cause.
 */
package org.jalrenor.storage;

public class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
