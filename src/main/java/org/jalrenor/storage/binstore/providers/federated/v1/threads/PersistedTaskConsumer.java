/*
 * A Runnable worker that takes persisted remote tasks from a blocking queue and imports each
 * task's binary into the local store of the federated provider. For each task it builds a request
 * from the sha1 and repository key. If the binary already exists locally, the task is deleted.
 * Otherwise the binary is streamed from the remotes, stored locally, and then the task is deleted.
 * Failures mark the task with an error, or delete it on not-found unless configured otherwise. The
 * loop keeps running until interrupt() sets the volatile flag.
 */
package org.jalrenor.storage.binstore.providers.federated.v1.threads;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.jalrenor.storage.binstore.providers.federated.v1.FederatedBinaryProvider;

@Slf4j
public class PersistedTaskConsumer implements Runnable {
    private final BlockingQueue<PersistedRemoteTask> queue;
    private final PersistedTaskManager<PersistedRemoteTask> taskManager;
    private final FederatedBinaryProvider federatedBp;
    private volatile boolean interrupt;

    public PersistedTaskConsumer(BlockingQueue<PersistedRemoteTask> queue, PersistedTaskManager<PersistedRemoteTask> taskManager, FederatedBinaryProvider federatedBp) {
        this.queue = queue;
        this.taskManager = taskManager;
        this.federatedBp = federatedBp;
    }

    @Override
    public void run() {
        // A thread interrupt alone does not end the loop, because its InterruptedException is
        // caught and the loop checks the flag again. Only interrupt() stops it.
        while (!interrupt) {
            // While it waits, the consumer holds no task, so an interrupt marks none with an error.
            PersistedRemoteTask task = null;
            try {
                log.debug("Trying to get task from the queue");
                task = queue.take();
                // take() can block for a long time, so the flag is checked again after a task
                // arrives. A task taken after interrupt() is neither processed, deleted nor marked
                // with an error.
                if (!interrupt) {
                    log.debug("Got task: {} from blocking queue", task.getSha1());
                    BinaryElementRequestImpl binaryElement = prepareBinaryElementRequest(task);
                    handleTask(task, binaryElement);
                } else {
                    // interrupted
                    return;
                }
            } catch (InterruptedException | IOException | SQLException e) {
                // task is still null when the exception came from take(), so there is no task to
                // mark.
                if (task != null) {
                    try {
                        ExceptionLogUtils.debugOrError(log, "Failed to operate on task %s got exception".formatted(task), e);
                        taskManager.updateError(task);
                    } catch (SQLException ex) {
                        ExceptionLogUtils.debugOrError(log, "Failed to deallocate task %s got exception".formatted(task), ex);
                    }
                }
            } catch (Throwable e) {
                // Other exceptions, including runtime ones, are only logged. The task is left as
                // it is and the loop goes on to the next one.
                ExceptionLogUtils.debugOrWarn(log, "Failed to operate on task %s, general exception".formatted(task), e);
            }
        }
        log.info("consumer exited");
    }

    @NonNull
    private BinaryElementRequestImpl prepareBinaryElementRequest(PersistedRemoteTask task) {
        BinaryElementRequestImpl binaryElement = new BinaryElementRequestImpl(task.getSha1());
        binaryElement.addHeader(BinaryElementHeaders.REPOSITORY_KEY, task.getRepoKey());
        return binaryElement;
    }

    private void handleTask(PersistedRemoteTask task, BinaryElementRequestImpl binaryElement) throws IOException, SQLException {
        // A binary that is already present locally needs no download, so its task is simply
        // removed.
        if (!federatedBp.existsLocally(binaryElement).exists()) {
            try (InputStream in = federatedBp.runTaskOnRemotes(binaryElement, federatedBp::getStreamFromRemote, true)) {
                // A null stream means no remote returned the binary, so the task is kept and
                // marked as an error.
                if (in == null) {
                    taskManager.updateError(task);
                    log.warn(getHandleImportExceptionMessage(task));
                } else {
                    // save locally and delete the task
                    HashMap<String, String> headers = Maps.newHashMap();
                    headers.put(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), task.getRepoKey());
                    BinaryStream binaryStream = new PostProcessChecksumBinaryStream(in, headers);
                    // The task is deleted only after the local add returns. If that add throws an
                    // IOException, run() marks the task as an error instead.
                    this.federatedBp.addStreamLocally(binaryStream);
                    log.debug("Binary with sha1: {} was successfully imported to the local binary provider", task.getSha1());
                    taskManager.delete(task);
                }
            } catch (BinaryNotFoundException e) {
                handleBinaryNotFound(task);
            }

        } else {
            taskManager.delete(task);
        }
    }

    public void interrupt() {
        this.interrupt = true;
    }

    @VisibleForTesting
    public String getHandleImportExceptionMessage(PersistedRemoteTask task) {
        // The remote URL is resolved from the task's URL hash. When the hash cannot be mapped, the
        // message shows the raw hash number instead.
        String remoteUrl = federatedBp.getRemoteUrlByHash(task.getUrlHash());
        if (remoteUrl != null) {
            return String.format("Failed to import binary with sha1: %s, repoKey: %s, remoteUrl: %s", task.getSha1(),
                    task.getRepoKey(), remoteUrl);
        } else {
            return String.format("Failed to import binary with sha1: %s, repoKey: %s. enable to mapped the hashcode from the federation member: %d",
                    task.getSha1(), task.getRepoKey(), task.getUrlHash());
        }
    }

    private void handleBinaryNotFound(PersistedRemoteTask task) throws SQLException {
        // if configured, keep the task and mark it as failed; otherwise delete it
        if (federatedBp.getBooleanParam("skipBinaryTaskDeletionOnNotFound")) {
            // The kept task is also logged at error level, while the deleting branch logs only at
            // info level.
            taskManager.updateError(task);
            log.error(getHandleImportExceptionMessage(task));
        } else {
            log.info("Deleting task with id {} and sha1 {} for repoKey: {}, as binary was not found in the remote binary provider",
                    task.getId(), task.getSha1(), task.getRepoKey());
            taskManager.delete(task);
        }
    }
}
