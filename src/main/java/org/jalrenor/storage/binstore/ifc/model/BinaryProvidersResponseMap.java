package org.jalrenor.storage.binstore.ifc.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What each provider of a chain answered for one request, by provider id.
 */
@Getter
public class BinaryProvidersResponseMap {
    private final Map<String, BinaryElementState> states = new LinkedHashMap<>();

    public void put(String providerId, BinaryElementState state) {
        states.put(providerId, state);
    }

    public boolean exists() {
        return states.containsValue(BinaryElementState.PRESENT);
    }
}
