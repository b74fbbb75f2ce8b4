package org.jalrenor.storage.binstore.common;

/**
 * Told how far a long copy has come, in percent.
 */
public interface OutputStreamListener {

    void onBytesRead(double percent);
}
