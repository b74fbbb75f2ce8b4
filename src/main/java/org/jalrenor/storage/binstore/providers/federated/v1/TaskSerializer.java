package org.jalrenor.storage.binstore.providers.federated.v1;

/**
 * Turns a task into the text of the file that persists it, and back.
 */
public interface TaskSerializer<T> {

    String serialize(T task);

    T deserialize(String data);
}
