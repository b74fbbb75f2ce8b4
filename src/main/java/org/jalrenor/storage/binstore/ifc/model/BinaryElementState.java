/*
 * A provider's answer for one binary; BinaryProvidersResponseMap.exists() is true when any answer
 * is PRESENT.
 */
package org.jalrenor.storage.binstore.ifc.model;

public enum BinaryElementState {
    PRESENT, NOT_PRESENT
}
