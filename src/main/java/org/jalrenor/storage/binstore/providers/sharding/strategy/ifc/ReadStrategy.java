package org.jalrenor.storage.binstore.providers.sharding.strategy.ifc;

import java.util.List;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Chooses the sub providers to read from. The host hands it in.
 */
public interface ReadStrategy {

    /**
     * @param request the binary asked for, or null for the providers to read from at all
     */
    List<BinaryProviderBase> getProviders(BinaryElementRequest request);
}
