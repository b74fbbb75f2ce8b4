package org.jalrenor.storage.binstore.providers.collector;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.MutableBinaryProvider;

/**
 * Collects the sha1 prefix folder length of each sub provider: balancing walks one folder layout, so
 * all of them must use the same.
 */
public class DirectoryPrefixLengthCollector {
    private final MutableBinaryProvider mutableBinaryProvider;
    private int dirsPrefixLength = -1;

    public DirectoryPrefixLengthCollector(MutableBinaryProvider mutableBinaryProvider) {
        this.mutableBinaryProvider = mutableBinaryProvider;
    }

    /**
     * Reads the sub providers' prefix lengths again.
     *
     * @param errorReporter told why, when they can't be balanced
     * @return true when every sub provider reports the same length
     */
    public boolean validate(Consumer<String> errorReporter) {
        Set<Integer> lengths = new HashSet<>();
        for (BinaryProviderBase provider : mutableBinaryProvider.getSubBinaryProviders()) {
            Optional<Integer> length = provider instanceof BinaryProviderFileCollectionSupport support
                    ? support.getFolderPrefixLength() : Optional.empty();
            if (length.isEmpty()) {
                errorReporter.accept("Provider " + provider.getId() + " has no folder prefix length");
                return false;
            }
            lengths.add(length.get());
        }
        if (lengths.size() != 1) {
            errorReporter.accept("Sub providers of " + mutableBinaryProvider.getId()
                    + " have differing folder prefix lengths: " + lengths);
            return false;
        }
        dirsPrefixLength = lengths.iterator().next();
        return true;
    }

    /**
     * The common prefix length found by the last successful validate, -1 before one.
     */
    public int getDirsPrefixLength() {
        return dirsPrefixLength;
    }
}
