package org.jalrenor.storage.binstore.providers.federated.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistedTaskQueueTest {

    private static final TaskSerializer<String> STRINGS = new TaskSerializer<>() {
        @Override
        public String serialize(String task) {
            return task;
        }

        @Override
        public String deserialize(String data) {
            return data;
        }
    };

    @Test
    void tasksAreTakenInOrderAndSurviveARestart(@TempDir Path dir) throws Exception {
        File tasks = dir.resolve("tasks").toFile();
        PersistedTaskQueue<String> queue = new PersistedTaskQueue<>(tasks, STRINGS);
        queue.put("first");
        queue.put("second");
        queue.put("third");
        assertEquals("first", queue.poll(1, TimeUnit.SECONDS));

        // A new queue on the same dir gets what was left, in order
        PersistedTaskQueue<String> restarted = new PersistedTaskQueue<>(tasks, STRINGS);
        assertEquals("second", restarted.poll(1, TimeUnit.SECONDS));
        restarted.put("fourth");
        assertEquals("third", restarted.poll(1, TimeUnit.SECONDS));
        assertEquals("fourth", restarted.poll(1, TimeUnit.SECONDS));

        long start = System.currentTimeMillis();
        assertNull(restarted.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(0, tasks.list().length);
        // A put from another thread wakes a waiting poll
        new Thread(() -> restarted.put("late")).start();
        assertEquals("late", restarted.poll(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
