package org.jalrenor.storage.binstore.providers.base;

import java.sql.SQLException;

/**
 * Keeps the persisted tasks (in the host's database). Handed in by the host.
 */
public interface PersistedTaskManager<T> {

    /**
     * Removes the task: it is done.
     */
    void delete(T task) throws SQLException;

    /**
     * Keeps the task and marks it as failed.
     */
    void updateError(T task) throws SQLException;
}
