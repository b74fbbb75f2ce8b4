package org.jalrenor.storage.binstore.providers.federated.v1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.callback.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.callback.BinaryStoreContext;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.stubs.remote.RemoteNodeStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FederatedRemoteBinaryProviderTest {
    private static final byte[] CONTENT = "a binary held by another node".getBytes(StandardCharsets.UTF_8);
    private static final String SHA1 = DigestUtils.sha1Hex(CONTENT);
    private static final String NODE_TOKEN = "node-token";

    @TempDir
    Path folder;
    private RemoteNodeStub node;
    private final List<String> tokenBaseUrls = new CopyOnWriteArrayList<>();
    private volatile String token = NODE_TOKEN;

    @BeforeEach
    void startNode() throws IOException {
        Files.write(folder.resolve(SHA1), CONTENT);
        node = new RemoteNodeStub(folder, NODE_TOKEN, "/node");
        node.start();
    }

    @AfterEach
    void stopNode() {
        node.stop();
    }

    @Test
    void fetchesFromTheOtherNodeWithItsToken() throws IOException {
        FederatedRemoteBinaryProvider remote = remote(0);
        assertTrue(remote.exists(request(SHA1)).exists());
        try (InputStream in = remote.getStream(request(SHA1))) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
        String missing = DigestUtils.sha1Hex("not stored");
        assertFalse(remote.exists(request(missing)).exists());
        assertThrows(BinaryNotFoundException.class, () -> remote.getStream(request(missing)));
        // The token is asked for the node's scheme, host and port, without the URL's path.
        assertEquals(Set.of(node.getUrl().replace("/node", "")), Set.copyOf(tokenBaseUrls));

        token = "another-token";
        assertThrows(BinaryStorageException.class, () -> remote.exists(request(SHA1)));
        // A refused token is an answer, not a node that is down.
        assertTrue(remote.isReadActive());
    }

    @Test
    void turnsReadInactiveWhileTheNodeIsDownAndBackOnceItAnswers() throws Exception {
        FederatedRemoteBinaryProvider remote = remote(300);
        node.stop();
        assertThrows(BinaryStorageException.class, () -> remote.getStream(request(SHA1)));
        assertFalse(remote.isReadActive());
        Thread.sleep(350);
        assertFalse(remote.tryToActivate());

        node.start();
        // The node was checked less than checkPeriod ago, so it is not asked again yet.
        assertFalse(remote.tryToActivate());
        Thread.sleep(350);
        assertTrue(remote.tryToActivate());
        assertTrue(remote.isReadActive());
        try (InputStream in = remote.getStream(request(SHA1))) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    private FederatedRemoteBinaryProvider remote(long checkPeriod) {
        ProviderMetaData metaData = new ProviderMetaData("remote-node", "federated-remote");
        metaData.addParam(new Param("remoteUrl", node.getUrl()));
        metaData.addParam(new Param("localRepoKey", "repo"));
        metaData.addParam(new Param("checkPeriod", String.valueOf(checkPeriod)));
        BinaryStoreContext context = new BinaryStoreContext(new BinaryStoreConfigService(folder.toFile()));
        context.setTokenProvider(() -> (baseUrl, useCase) -> {
            tokenBaseUrls.add(baseUrl);
            return token;
        });
        FederatedRemoteBinaryProvider remote = new FederatedRemoteBinaryProvider();
        remote.setProviderMetaData(metaData);
        remote.setCallbackService(new BinaryProviderCallbackService(context, () -> "trace"));
        remote.initialize();
        return remote;
    }

    private static BinaryElementRequestImpl request(String sha1) {
        return new BinaryElementRequestImpl(sha1, Map.of(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), "repo"));
    }
}
