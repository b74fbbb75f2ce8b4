package org.jalrenor.storage.binstore.providers.sharding.strategy.ifc;

import java.util.List;
import java.util.Set;

import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Chooses where copies of a binary belong. The host hands it in.
 */
public interface WriteStrategy {

    /**
     * @param available the sub providers that hold the binary now
     * @return the providers to add a copy to (first) and those to delete it from (second)
     */
    Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> available);
}
