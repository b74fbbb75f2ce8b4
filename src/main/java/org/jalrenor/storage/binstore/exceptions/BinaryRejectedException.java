/*
 * An unchecked exception that carries only a message, never a cause.
 */
package org.jalrenor.storage.binstore.exceptions;

public class BinaryRejectedException extends RuntimeException {

    public BinaryRejectedException(String message) {
        super(message);
    }
}
