package org.jalrenor.storage.binstore.exceptions.federation;

/**
 * The members of a federated repo could not be had.
 */
public class FederationClientException extends RuntimeException {

    public FederationClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
