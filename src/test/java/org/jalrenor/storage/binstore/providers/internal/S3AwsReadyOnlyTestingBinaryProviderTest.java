package org.jalrenor.storage.binstore.providers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.storage.binstore.callback.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.callback.BinaryStoreContext;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.test.S3MockSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3AwsReadyOnlyTestingBinaryProviderTest {
    private final String bucket = "readonly-" + UUID.randomUUID();
    private final HeldInMemory elsewhere = new HeldInMemory();
    @TempDir
    Path baseDataDir;

    /**
     * The rest of the chain: a store that is not S3.
     */
    private static class HeldInMemory extends BinaryProviderBase {
        final Map<String, byte[]> binaries = new ConcurrentHashMap<>();

        @Override
        public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
            return addResponse(binaries.containsKey(request.getSha1())
                    ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, request);
        }

        @Override
        public InputStream getStream(BinaryElementRequest request) {
            byte[] bytes = binaries.get(request.getSha1());
            if (bytes == null) {
                throw new BinaryNotFoundException(request.getSha1());
            }
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
            byte[] bytes = binaryStream.getStream().readAllBytes();
            binaries.put(binaryStream.getSha1(), bytes);
            return new BinaryElement(binaryStream.getSha1(), binaryStream.getSha2(), binaryStream.getMd5(),
                    bytes.length, null);
        }

        @Override
        public boolean delete(BinaryElementRequest request) {
            return binaries.remove(request.getSha1()) != null;
        }
    }

    private S3AwsReadyOnlyTestingBinaryProvider provider() {
        BinaryProviderCallbackService callback = new BinaryProviderCallbackService(
                new BinaryStoreContext(new BinaryStoreConfigService(baseDataDir.toFile())), () -> "trace");
        ProviderMetaData metaData = new ProviderMetaData("readonly", null);
        S3MockSupport.params(bucket, "baseDataDir", baseDataDir.toString()).forEach(metaData::addParam);
        elsewhere.setProviderMetaData(new ProviderMetaData("elsewhere", "memory"));
        elsewhere.setCallbackService(callback);
        S3AwsReadyOnlyTestingBinaryProvider provider = new S3AwsReadyOnlyTestingBinaryProvider();
        provider.setProviderMetaData(metaData);
        provider.setCallbackService(callback);
        provider.setNext(elsewhere);
        provider.initialize();
        return provider;
    }

    private static String read(BinaryProviderBase provider, String sha1) throws IOException {
        try (InputStream in = provider.getStream(new BinaryElementRequestImpl(sha1, Map.of()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean exists(BinaryProviderBase provider, String sha1) {
        return provider.exists(new BinaryElementRequestImpl(sha1, Map.of())).exists();
    }

    @Test
    void copiesFromElsewhereAndHidesDeletedUntilAddedAgain() throws Exception {
        S3AwsReadyOnlyTestingBinaryProvider provider = provider();
        String sha1 = provider.addStream(provider.getCallbackService().createBinaryStream(
                new ByteArrayInputStream("shared".getBytes(StandardCharsets.UTF_8)))).getSha1();
        assertTrue(elsewhere.binaries.containsKey(sha1));

        // The first read copies the binary into the bucket; the bucket then answers alone
        assertEquals("shared", read(provider, sha1));
        elsewhere.binaries.clear();
        assertEquals("shared", read(provider, sha1));

        elsewhere.binaries.put(sha1, "shared".getBytes(StandardCharsets.UTF_8));
        assertTrue(provider.delete(new BinaryElementRequestImpl(sha1, Map.of())));
        assertTrue(baseDataDir.resolve("s3_shared_test/_deleted/" + sha1).toFile().isFile());
        assertFalse(exists(provider, sha1));
        assertThrows(BinaryNotFoundException.class, () -> read(provider, sha1));
        // The marker outlives the provider, though the bucket still holds the copy
        assertFalse(exists(provider(), sha1));
        // A delete that next() does not confirm leaves no marker
        assertFalse(provider.delete(new BinaryElementRequestImpl("0000", Map.of())));
        assertFalse(baseDataDir.resolve("s3_shared_test/_deleted/0000").toFile().exists());

        provider.addStream(provider.getCallbackService().createBinaryStream(
                new ByteArrayInputStream("shared".getBytes(StandardCharsets.UTF_8))));
        assertTrue(exists(provider, sha1));
        assertEquals("shared", read(provider, sha1));
    }
}
