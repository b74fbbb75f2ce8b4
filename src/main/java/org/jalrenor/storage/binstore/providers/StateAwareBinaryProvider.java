package org.jalrenor.storage.binstore.providers;

/**
 * A provider that can be unable to serve reads for a while (a remote that is down).
 */
public interface StateAwareBinaryProvider {

    boolean isReadActive();

    /**
     * Tries to make reads possible again; true when they are.
     */
    boolean tryToActivate();
}
