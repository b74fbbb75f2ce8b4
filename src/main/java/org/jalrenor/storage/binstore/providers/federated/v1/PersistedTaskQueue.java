package org.jalrenor.storage.binstore.providers.federated.v1;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistedTaskQueue<T> extends PersistedTaskList<T> {
    private static final Logger log = LoggerFactory.getLogger(PersistedTaskQueue.class);

    public PersistedTaskQueue(File dir, TaskSerializer<T> taskSerializer) {
        super(dir, taskSerializer);
    }

    /**
     * Add the specified element to the queue.
     *
     * @param t The element to add to the queue.
     */
    public void put(T t) {
        add(t);
    }


    /**
     * Get and remove the first element of the queue, waiting for one to become available.
     *
     * @param time     The amount of time to wait for an element.
     * @param timeUnit The unit of {@code time}.
     * @return The first element, or {@code null} if none became available in time or the wait was interrupted.
     */
    public T poll(long time, TimeUnit timeUnit) {
        long start = System.currentTimeMillis();
        getLock().lock();
        try {
            while (true) {
                T t = getFirst();
                if (t != null) {
                    // Taking and removing happen under the same lock, so two pollers never get the
                    // same element.
                    remove(t);
                    return t;
                }

                // Elapsed time is measured from the first call, so waking to an empty queue does
                // not restart the deadline.
                long remaining = timeUnit.toMillis(time) - (System.currentTimeMillis() - start);
                if (remaining <= 0) {
                    // waiting too long, leave
                    return null;
                }
                getCondition().await(remaining, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            log.warn("polling process was interrupted", e);
            // An interrupt returns null, just as a timeout does.
            return null;
        } finally {
            getLock().unlock();
        }

    }

}
