package org.jalrenor.storage.binstore.providers.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.callback.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.callback.BinaryStoreContext;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.MutableBinaryProvider;
import org.jalrenor.storage.binstore.providers.collector.DirectoryPrefixLengthCollector;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.WriteStrategy;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.test.S3MockSupport;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShardingBalancerTest {
    @TempDir
    Path dataDir;

    private BinaryProviderCallbackService callback() {
        return new BinaryProviderCallbackService(new BinaryStoreContext(new BinaryStoreConfigService(dataDir.toFile())),
                () -> "trace");
    }

    private S3AwsBinaryProvider s3(S3AwsBinaryProvider provider, String prefixLength) {
        ProviderMetaData metaData = new ProviderMetaData("s3-" + UUID.randomUUID(), null);
        S3MockSupport.params("shard-" + UUID.randomUUID(), "rootFoldersNameLength", prefixLength)
                .forEach(metaData::addParam);
        provider.setProviderMetaData(metaData);
        provider.setCallbackService(callback());
        provider.initialize();
        return provider;
    }

    private ShardingBalancer balancer(MutableBinaryProvider sharding, WriteStrategy writeStrategy) {
        return new ShardingBalancer(sharding, new DirectoryPrefixLengthCollector(sharding),
                () -> request -> sharding.getSubBinaryProviders(), () -> writeStrategy, new BinaryStoreExecutorFactory());
    }

    private MutableBinaryProvider sharding(BinaryProviderBase... subs) {
        MutableBinaryProvider sharding = new MutableBinaryProvider();
        ProviderMetaData metaData = new ProviderMetaData("sharding-1", null);
        metaData.addParam(new Param("maxBalancingRunTime", "0"));
        sharding.setProviderMetaData(metaData);
        sharding.setCallbackService(callback());
        sharding.getSubBinaryProviders().addAll(List.of(subs));
        return sharding;
    }

    private static boolean holds(BinaryProviderBase provider, String sha1) {
        return provider.exists(new BinaryElementRequestImpl(sha1, Map.of())).exists();
    }

    /**
     * Wants a copy of every binary in wanted alone: adds where missing, deletes elsewhere.
     */
    private static WriteStrategy onlyIn(List<BinaryProviderBase> wanted) {
        return available -> {
            List<BinaryProviderBase> toAdd = new ArrayList<>(wanted);
            toAdd.removeAll(available);
            List<BinaryProviderBase> toDelete = new ArrayList<>(available);
            toDelete.removeAll(wanted);
            return new Pair<>(toAdd, toDelete);
        };
    }

    @Test
    void copiesWhereWantedAndDeletesSurplus() throws Exception {
        S3AwsBinaryProvider first = s3(new S3AwsBinaryProvider(), "1");
        S3AwsBinaryProvider second = s3(new S3AwsBinaryProvider(), "1");
        MutableBinaryProvider sharding = sharding(first, second);
        String sha1 = first.addStream(sharding.getCallbackService().createBinaryStream(
                new ByteArrayInputStream("balance me".getBytes(StandardCharsets.UTF_8)))).getSha1();
        assertFalse(holds(second, sha1));

        balancer(sharding, onlyIn(List.of(first, second))).balanceInternal();
        assertTrue(holds(second, sha1));
        assertEquals("balance me", new String(second.getStream(new BinaryElementRequestImpl(sha1, Map.of()))
                .readAllBytes(), StandardCharsets.UTF_8));

        balancer(sharding, onlyIn(List.of(second))).balanceInternal();
        assertFalse(holds(first, sha1));
        assertTrue(holds(second, sha1));
    }

    @Test
    void refusesWithAnInactiveProviderOrDifferingPrefixLengths() throws Exception {
        S3AwsBinaryProvider holder = s3(new S3AwsBinaryProvider(), "1");
        S3AwsBinaryProvider inactive = s3(new S3AwsBinaryProvider() {
            @Override
            public boolean isReadActive() {
                return false;
            }
        }, "1");
        S3AwsBinaryProvider otherLayout = s3(new S3AwsBinaryProvider(), "2");
        MutableBinaryProvider sharding = sharding(holder, inactive);
        String sha1 = holder.addStream(sharding.getCallbackService().createBinaryStream(
                new ByteArrayInputStream("stay".getBytes(StandardCharsets.UTF_8)))).getSha1();

        balancer(sharding, onlyIn(List.of(holder, inactive))).balanceInternal();
        assertFalse(holds(inactive, sha1));

        DirectoryPrefixLengthCollector collector = new DirectoryPrefixLengthCollector(sharding(holder, otherLayout));
        List<String> errors = new ArrayList<>();
        assertFalse(collector.validate(errors::add));
        assertEquals(1, errors.size());
        balancer(sharding(holder, otherLayout), onlyIn(List.of(holder, otherLayout))).balanceInternal();
        assertFalse(holds(otherLayout, sha1));
    }
}
