/*
 * Fixed-size thread pool: core and maximum size are both threads, so no thread ever times out, and
 * tasks beyond that wait in an unbounded queue.
 */
package org.jalrenor.storage.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed-size pool of the binary store's threads.
 */
public class BinaryStoreExecutor extends ThreadPoolExecutor {

    BinaryStoreExecutor(int threads, ThreadFactory threadFactory) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory);
    }
}
