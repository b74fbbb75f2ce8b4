package org.jalrenor.storage.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Creates the thread pools providers and their clients run on.
 */
public class BinaryStoreExecutorFactory {

    /**
     * @param nameFormat thread names, "%s" standing for the thread's number
     */
    public BinaryStoreExecutor newFixedThreadPool(int threads, String nameFormat, boolean daemon) {
        if (threads < 1) {
            throw new IllegalArgumentException("Thread count for " + nameFormat + " must be positive, got " + threads);
        }
        return new BinaryStoreExecutor(threads, new ThreadFactoryBuilder()
                .setNameFormat(nameFormat)
                .setDaemon(daemon)
                .build());
    }
}
