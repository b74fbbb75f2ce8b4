package org.jalrenor.storage.binstore.exceptions;

/**
 * No provider in the chain holds the binary.
 */
public class BinaryNotFoundException extends RuntimeException {

    public BinaryNotFoundException(String message) {
        super(message);
    }
}
