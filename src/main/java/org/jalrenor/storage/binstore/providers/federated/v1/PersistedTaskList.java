package org.jalrenor.storage.binstore.providers.federated.v1;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * A list of tasks that survives a restart: each task is one file in {@code dir}, written through the
 * serializer. The file names carry a sequence number, so a list built again on the same dir reads the
 * tasks back in the order they were added.
 */
@Slf4j
public class PersistedTaskList<T> {
    private static final String SUFFIX = ".task";

    private final File dir;
    private final TaskSerializer<T> taskSerializer;
    // File -> its task, in the order of addition
    private final Map<File, T> ordered = new LinkedHashMap<>();
    @Getter
    private final ReentrantLock lock = new ReentrantLock();
    @Getter
    private final Condition condition = lock.newCondition();
    private long sequence;

    public PersistedTaskList(File dir, TaskSerializer<T> taskSerializer) {
        this.dir = dir;
        this.taskSerializer = taskSerializer;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Could not create task dir " + dir.getAbsolutePath());
        }
        File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
        Arrays.sort(files, Comparator.comparingLong(PersistedTaskList::sequenceOf));
        for (File file : files) {
            try {
                T task = taskSerializer.deserialize(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                ordered.put(file, task);
                sequence = Math.max(sequence, sequenceOf(file) + 1);
            } catch (IOException | RuntimeException e) {
                log.warn("Skipping unreadable task file {}", file.getAbsolutePath(), e);
            }
        }
    }

    private static long sequenceOf(File file) {
        String name = file.getName();
        return Long.parseLong(name.substring(0, name.length() - SUFFIX.length()));
    }

    /**
     * Writes the task to its own file and wakes whoever waits on the condition.
     */
    public void add(T task) {
        lock.lock();
        try {
            File file = new File(dir, String.format("%019d", sequence++) + SUFFIX);
            Files.writeString(file.toPath(), taskSerializer.serialize(task), StandardCharsets.UTF_8);
            ordered.put(file, task);
            condition.signalAll();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not persist task " + task, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the oldest task, or null when there is none
     */
    public T getFirst() {
        lock.lock();
        try {
            return ordered.isEmpty() ? null : ordered.values().iterator().next();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the task and its file.
     */
    public void remove(T task) {
        lock.lock();
        try {
            // By identity: equal tasks added twice are two tasks
            File file = ordered.entrySet().stream().filter(e -> e.getValue() == task)
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (file != null) {
                ordered.remove(file);
                Files.deleteIfExists(file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete task file of " + task, e);
        } finally {
            lock.unlock();
        }
    }
}
