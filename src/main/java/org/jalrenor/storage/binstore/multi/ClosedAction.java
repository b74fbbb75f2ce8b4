package org.jalrenor.storage.binstore.multi;

/**
 * Runs once the writer of a shared download has finished, whether it succeeded or not.
 */
@FunctionalInterface
public interface ClosedAction {

    void onClosed();
}
