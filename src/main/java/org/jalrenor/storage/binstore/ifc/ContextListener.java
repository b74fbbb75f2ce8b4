package org.jalrenor.storage.binstore.ifc;

/**
 * Told by the callback service when the host's context is up and when it goes down.
 */
public interface ContextListener {

    void contextCreated();

    void contextDestroyed();
}
