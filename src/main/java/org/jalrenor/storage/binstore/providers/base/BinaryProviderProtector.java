package org.jalrenor.storage.binstore.providers.base;

/**
 * Guards a provider that needs a licence.
 */
public interface BinaryProviderProtector {

    /**
     * Returns when the use is permitted, else throws with the message.
     */
    void assertPermitted(String message);
}
