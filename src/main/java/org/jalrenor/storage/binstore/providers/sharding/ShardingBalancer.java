/*
 * Rebalances binaries across the sub-providers of a sharded mutable provider. balanceInternal runs
 * only when every sub-provider is read-active and the directory prefix length validates. It then
 * walks each sha1-named directory and builds a map from checksum to the providers holding it, by
 * reading every provider's serialized file list through a pipe. For each checksum the write
 * strategy splits the holders into providers that should receive a copy and providers that should
 * drop one. Adds run before deletes, and an optional time limit can end the walk early. The
 * balancer thread pool is handed to the file-list collector.
 */
package org.jalrenor.storage.binstore.providers.sharding;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.MutableBinaryProvider;
import org.jalrenor.storage.binstore.providers.collector.BinaryProviderFileListCollector;
import org.jalrenor.storage.binstore.providers.collector.DirectoryPrefixLengthCollector;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.ReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.WriteStrategy;
import org.jalrenor.storage.binstore.providers.utils.FileUtils;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShardingBalancer {
    private static final Logger log = LoggerFactory.getLogger(ShardingBalancer.class);

    private final MutableBinaryProvider mutableBinaryProvider;
    private final DirectoryPrefixLengthCollector directoryPrefixLengthCollector;
    /**
     * Milliseconds, compared against System.currentTimeMillis; the value 0 turns the limit off.
     */
    private final long maxBalancingRunTime;
    private final Supplier<WriteStrategy> writeStrategySupplier;
    private final Supplier<ReadStrategy> readStrategySupplier;
    private final BinaryStoreExecutor balancerExecutor;
    private static final long IGNORE_BALANCING_TIMEOUT_VALUE = 0L;

    public ShardingBalancer(MutableBinaryProvider mutableBinaryProvider,
                            DirectoryPrefixLengthCollector directoryPrefixLengthCollector,
                            Supplier<ReadStrategy> readStrategySupplier, Supplier<WriteStrategy> writeStrategySupplier, BinaryStoreExecutorFactory binaryStoreExecutorFactory) {
        this.mutableBinaryProvider = mutableBinaryProvider;
        this.directoryPrefixLengthCollector = directoryPrefixLengthCollector;
        // Both parameters are read once, so changing them later does not affect an existing
        // balancer.
        this.maxBalancingRunTime = mutableBinaryProvider.getLongParam("maxBalancingRunTime");
        this.readStrategySupplier = readStrategySupplier;
        this.writeStrategySupplier = writeStrategySupplier;
        int balancerThreads = this.mutableBinaryProvider.getIntParam("balancerThreads");
        // A fixed pool of balancerThreads threads, given to the file-list collector through a
        // supplier for each provider's listing.
        this.balancerExecutor = binaryStoreExecutorFactory.newFixedThreadPool(balancerThreads, "binary-store-sharding-balancer-%s", true);

    }

    public void balanceInternal() {
        log.info("Synchronizing Binary Stores");
        long startTime = System.currentTimeMillis();
        List<BinaryProviderBase> activeProviders = mutableBinaryProvider.getSubBinaryProviders()
                .stream()
                .filter(provider -> provider.isReadActive()).toList();
        // Comparing counts means a single inactive sub-provider skips the whole run, logging only
        // the error.
        if (activeProviders.size() != mutableBinaryProvider.getSubBinaryProviders().size()) {
            log.error("Can't sync file stores since not all providers are active");
            return;
        }
        // Validation problems are reported through log::error; on false nothing is balanced and no
        // completion message is logged.
        if (directoryPrefixLengthCollector.validate(log::error)) {
            final int rootFoldersNameLength = directoryPrefixLengthCollector.getDirsPrefixLength();
            // The callback returns false once the time limit has passed, and hasCompleted is
            // whatever executeForSha1NameBasedDirs reports for the walk.
            boolean hasCompleted = FileUtils.executeForSha1NameBasedDirs(rootFoldersNameLength, fileStoreSubDir -> {
                log.debug("Starting Folder balance for directory: '{}'", fileStoreSubDir);
                Map<String, Set<BinaryProviderBase>> fileProviders = getContainingProvidersMap(fileStoreSubDir);

                for (Map.Entry<String, Set<BinaryProviderBase>> fileProvider : fileProviders.entrySet()) {
                    String sha1 = fileProvider.getKey();
                    log.debug("Starting binary balancing for checksum: {}", sha1);
                    handleAddAndDeleteForBalancing(fileProvider, sha1);
                    log.debug("Finished binary balance with checksum: {}", sha1);
                    // The limit is checked after each checksum, so a run can overshoot by one
                    // balance; with a limit of 60000 and a checksum finishing at 60500 ms, the
                    // walk stops and logs that checksum as the last.
                    if (maxBalancingRunTime != IGNORE_BALANCING_TIMEOUT_VALUE) {
                        if (System.currentTimeMillis() - startTime > maxBalancingRunTime) {
                            log.info("Stopping due to runtime limit of : {}ms (last balanced checksum: {})", maxBalancingRunTime, sha1);
                            return false;
                        }
                    }
                }
                log.debug("Finished balance for directory:{}", fileStoreSubDir);
                return true;
            });

            if (hasCompleted) {
                log.info("Successfully Finished Binary Stores Optimization");
            } else {
                log.info("Balancing operation was forced to stop due to timeout");
            }
        }
    }

    private void handleAddAndDeleteForBalancing(Map.Entry<String, Set<BinaryProviderBase>> fileProvider, String sha1) {
        // SKIP_CACHE set to "true" is sent with both the source reads and the deletes for this
        // checksum.
        Map<String, String> headers = Map.of(BinaryElementHeaders.SKIP_CACHE.getHeaderName(), "true");
        BinaryElementRequest request  = new BinaryElementRequestImpl(sha1, headers);
        Set<BinaryProviderBase> available = fileProvider.getValue();
        // The pair's first list holds providers to add to and its second holds providers to delete
        // from, both chosen only from the holders found by the listing.
        Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance = writeStrategySupplier.get().balance(available);
        for (BinaryProviderBase toAdd : balance.getFirst()) {
            try {
                log.debug("Adding {} to {}", sha1, toAdd);
                // The source is the first holder in HashSet iteration order, so it is not fixed,
                // and a fresh stream is opened for each target; a failed add is logged and the
                // loop continues.
                toAdd.addStream(mutableBinaryProvider.getCallbackService()
                        .createBinaryStream(available.iterator().next().getStream(request)));
            } catch (Exception e) {
                log.error("Failed to add stream during balance for sha1: {}", sha1, e);
            }
        }
        for (BinaryProviderBase toDelete : balance.getSecond()) {
            log.debug("Deleting {} from {}", sha1, toDelete);
            toDelete.delete(request);
        }
    }

    @VisibleForTesting
    Map<String, Set<BinaryProviderBase>> getContainingProvidersMap(String filestoreSubDir) {
        Map<String, Set<BinaryProviderBase>> fileProviders = Maps.newHashMap();
        List<BinaryProviderBase> providers;
        try {
            // BinaryStorageException is unchecked here, since this method declares none; after
            // logging, the rethrow ends the whole balance run.
            providers = this.readStrategySupplier.get().getProviders(null);
        } catch (BinaryStorageException bse) {
            String msg = mutableBinaryProvider.getProviderMetaData().getId() + " failed to acquire provider list to read from";
            ExceptionLogUtils.debugOrWarn(log, msg, bse);
            throw bse;
        }

        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put(BinaryElementHeaders.SKIP_CACHE.getHeaderName(), "true");
        // Each provider's list is read to the end; if one fails, its entries read so far stay in
        // the map and the next provider is still listed.
        for (BinaryProviderBase provider : providers) {
            // The collector gets both pipe ends and the executor supplier, and returns the
            // ObjectInputStream read below; all three are closed after each provider.
            try (PipedInputStream in = new PipedInputStream();
                 PipedOutputStream out = new PipedOutputStream(in);
                 ObjectInputStream fileList = BinaryProviderFileListCollector.getFileListStream(provider, filestoreSubDir,
                         requestHeaders, in, out, () -> balancerExecutor)) {
                while (true) {
                    BinaryElement binaryInfo = readNextElementFromStream(fileList);
                    // A null element marks the end of the list, signalled by EOF from
                    // readNextElementFromStream.
                    if (binaryInfo == null) {
                        break;
                    }
                    String checksum = binaryInfo.getSha1();
                    // Example: if p1 and p2 both list sha1 abc, the map ends as {abc: {p1, p2}};
                    // duplicate entries from one provider collapse in the Set.
                    if (fileProviders.containsKey(checksum)) {
                        fileProviders.get(checksum).add(provider);
                    } else {
                        fileProviders.put(checksum, Sets.newHashSet(provider));
                    }
                }
            } catch (Exception e) {
                log.error("Failed to get file list from provider {} : {}", provider.getId(), e.getMessage());
                log.debug("", e);
            }
        }
        return fileProviders;
    }

    /**
     * EOF is the only condition turned into null; other IOExceptions, ClassNotFoundException and a
     * failed cast go to the caller's catch for that provider.
     */
    private BinaryElement readNextElementFromStream(ObjectInputStream fileList) throws IOException, ClassNotFoundException {
        BinaryElement binaryInfo = null;
        try {
            binaryInfo = (BinaryElement) fileList.readObject();
        } catch (EOFException eof) {
            log.debug("EOF received on incoming file list stream: ", eof);
        }
        return binaryInfo;
    }



}
