/*
 * Runs a federated provider in front of a local S3 provider, with two RemoteNodeStub servers that
 * each serve one binary from a folder. A binary missing locally is read from a member of the
 * request's repo, or of its origin repo, and is then imported into the local provider in the
 * background. Concurrent reads of one binary share a single remote download. The task consumer
 * imports queued tasks, marks missing ones as errors and stops when interrupted.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.callback.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.callback.BinaryStoreContext;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;
import org.jalrenor.storage.binstore.providers.federated.v1.threads.PersistedTaskConsumer;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.stubs.remote.RemoteNodeStub;
import org.jalrenor.test.S3MockSupport;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A federated provider with an S3 provider on the S3 stand-in as its local chain and two remote-node
 * stand-ins as the members: node A of "fed-repo", node B of "origin-repo".
 */
class FederatedBinaryProviderTest {
    /**
     * The nodes expect this token, and the token provider hands it out for any base URL and use
     * case, so calls to members are accepted.
     */
    private static final String TOKEN = "member-token";
    private static final String REPO_KEY = BinaryElementHeaders.REPOSITORY_KEY.getHeaderName();
    /**
     * These are 200,000 random bytes from a fixed seed, so each run has the same content and the
     * same SHA-1.
     */
    private static final byte[] ON_A = new byte[200_000];
    private static final byte[] ON_B = "held by a member of the origin repo".getBytes(StandardCharsets.UTF_8);
    private static final String A_SHA1;
    private static final String B_SHA1 = DigestUtils.sha1Hex(ON_B);
    /**
     * No node folder has a file under this SHA-1.
     */
    private static final String MISSING_SHA1 = DigestUtils.sha1Hex("held by nobody");
    /**
     * Each test gets its own bucket name, so binaries imported in one test are not seen by the
     * next.
     */
    private static final AtomicInteger BUCKETS = new AtomicInteger();

    static {
        new Random(8).nextBytes(ON_A);
        A_SHA1 = DigestUtils.sha1Hex(ON_A);
    }

    @TempDir
    Path dir;
    private final List<RemoteNodeStub> nodes = new ArrayList<>();
    private BinaryProviderCallbackService callback;
    private S3AwsBinaryProvider local;

    @BeforeEach
    void setUp() throws IOException {
        // The member lookup maps a repo key to node URLs, and any other key gets an empty list.
        Map<String, List<String>> members = new HashMap<>();
        members.put("fed-repo", List.of(startNode("a", A_SHA1, ON_A)));
        members.put("origin-repo", List.of(startNode("b", B_SHA1, ON_B)));
        BinaryStoreContext context = new BinaryStoreContext(new BinaryStoreConfigService(dir.toFile()));
        context.setTokenProvider(() -> (baseUrl, useCase) -> TOKEN);
        context.setFederatedMembersLookup(repoKey -> members.getOrDefault(repoKey, List.of()));
        callback = new BinaryProviderCallbackService(context, () -> "trace-1");
        local = new S3AwsBinaryProvider();
        String bucket = "federated-local-" + BUCKETS.incrementAndGet();
        ProviderMetaData metaData = new ProviderMetaData("s3-local", "s3-storage-v3");
        // The local provider gets its connection params from S3MockSupport for a fresh bucket.
        S3MockSupport.params(bucket).forEach(metaData::addParam);
        local.setProviderMetaData(metaData);
        local.setCallbackService(callback);
        local.initialize();
    }

    /**
     * Writes the content into a folder named after the node, using its SHA-1 as the file name. It
     * serves the folder at /name and returns the node's URL for the member lookup.
     */
    private String startNode(String name, String sha1, byte[] content) throws IOException {
        Path folder = Files.createDirectories(dir.resolve(name));
        Files.write(folder.resolve(sha1), content);
        RemoteNodeStub node = new RemoteNodeStub(folder, TOKEN, "/" + name);
        node.start();
        nodes.add(node);
        return node.getUrl();
    }

    @AfterEach
    void tearDown() {
        callback.announceContextDestroyed();
        nodes.forEach(RemoteNodeStub::stop);
    }

    /**
     * Params come as name-value pairs, and the provider is chained to the local S3 provider before
     * initialize.
     */
    private FederatedBinaryProvider federated(FederatedBinaryProvider provider, String... params) {
        ProviderMetaData metaData = new ProviderMetaData("federated-1", "federated");
        for (int i = 0; i < params.length; i += 2) {
            metaData.addParam(new Param(params[i], params[i + 1]));
        }
        provider.setProviderMetaData(metaData);
        provider.setCallbackService(callback);
        provider.setNext(local);
        provider.initialize();
        return provider;
    }

    /**
     * Headers come as name-value pairs, for example REPO_KEY followed by fed-repo.
     */
    private static BinaryElementRequestImpl request(String sha1, String... headers) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        return new BinaryElementRequestImpl(sha1, map);
    }

    /**
     * The import runs after the read has returned, so this polls up to 100 times with 100 ms
     * sleeps, about ten seconds, before the final assert.
     */
    private void awaitLocal(String sha1) throws InterruptedException {
        for (int i = 0; i < 100 && !local.exists(request(sha1)).exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(local.exists(request(sha1)).exists());
    }

    @Test
    void readsFromMembersImportsLocallyAndDeletesLocallyOnly() throws Exception {
        FederatedBinaryProvider federated = federated(new FederatedBinaryProvider());
        assertFalse(local.exists(request(A_SHA1)).exists());
        // A is not local, so exists asks fed-repo's member, node A.
        assertTrue(federated.exists(request(A_SHA1, REPO_KEY, "fed-repo")).exists());
        try (InputStream in = federated.getStream(request(A_SHA1, REPO_KEY, "fed-repo"))) {
            assertArrayEquals(ON_A, in.readAllBytes());
        }
        awaitLocal(A_SHA1);

        assertFalse(federated.exists(request(MISSING_SHA1, REPO_KEY, "fed-repo")).exists());
        assertThrows(BinaryNotFoundException.class, () -> federated.getStream(request(MISSING_SHA1, REPO_KEY, "fed-repo")));
        // The repo key header is mandatory once the binary is not local
        assertThrows(BinaryStorageException.class, () -> federated.exists(request(MISSING_SHA1)));
        // Without the header, getStream reports not found, while exists throws a storage error.
        assertThrows(BinaryNotFoundException.class, () -> federated.getStream(request(MISSING_SHA1)));

        // Delete removes only the local copy; node A's file stays.
        assertTrue(federated.delete(request(A_SHA1, REPO_KEY, "fed-repo")));
        assertFalse(local.exists(request(A_SHA1)).exists());
        assertTrue(Files.exists(dir.resolve("a").resolve(A_SHA1)));
    }

    @Test
    void triesTheMembersOfTheOriginRepo() throws Exception {
        FederatedBinaryProvider federated = federated(new FederatedBinaryProvider());
        // B is held only by origin-repo's member, so a request naming just fed-repo fails.
        assertThrows(BinaryNotFoundException.class, () -> federated.getStream(request(B_SHA1, REPO_KEY, "fed-repo")));
        String originKey = BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName();
        try (InputStream in = federated.getStream(request(B_SHA1, REPO_KEY, "fed-repo", originKey, "origin-repo"))) {
            assertArrayEquals(ON_B, in.readAllBytes());
        }
        awaitLocal(B_SHA1);
    }

    @Test
    void concurrentReadsShareOneDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // This counts calls to getStreamFromRemote; one call for four readers shows the download
        // was shared.
        AtomicInteger remoteReads = new AtomicInteger();
        FederatedBinaryProvider federated = federated(new FederatedBinaryProvider() {
            // Holds the download until all reads have joined it, and counts the downloads
            @Override
            public InputStream getStreamFromRemote(BinaryProviderBase remote, BinaryElementRequest request) {
                remoteReads.incrementAndGet();
                return new FilterInputStream(super.getStreamFromRemote(remote, request)) {
                    @Override
                    public int read(byte[] bytes, int offset, int length) throws IOException {
                        try {
                            gate.await();
                        } catch (InterruptedException e) {
                            // An interrupt during the wait becomes an InterruptedIOException, so
                            // read still throws only an IOException.
                            throw new InterruptedIOException();
                        }
                        return super.read(bytes, offset, length);
                    }
                };
            }
        }, "multiReadEnabled", "true");
        List<InputStream> streams = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // All four getStream calls return before the gate opens, so each joins the one pending
            // download.
            streams.add(federated.getStream(request(A_SHA1, REPO_KEY, "fed-repo")));
        }
        gate.countDown();
        // Each stream is drained on its own thread so the readers run at once, and the ten-second
        // get keeps a hang from blocking the test.
        ExecutorService pool = Executors.newFixedThreadPool(streams.size());
        List<Future<byte[]>> reads = new ArrayList<>();
        for (InputStream stream : streams) {
            reads.add(pool.submit(() -> {
                try (stream) {
                    return stream.readAllBytes();
                }
            }));
        }
        for (Future<byte[]> read : reads) {
            assertArrayEquals(ON_A, read.get(10, TimeUnit.SECONDS));
        }
        pool.shutdown();
        assertEquals(1, remoteReads.get());
        // The shared download is imported too.
        awaitLocal(A_SHA1);
    }

    @Test
    void consumerImportsTasksAndMarksMissingOnes() throws Exception {
        // With this param set, a task for a binary that no member holds gets an error mark instead
        // of being deleted.
        FederatedBinaryProvider federated = federated(new FederatedBinaryProvider(),
                "skipBinaryTaskDeletionOnNotFound", "true");
        BlockingQueue<PersistedRemoteTask> tasks = new LinkedBlockingQueue<>();
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        // The task manager only records delete and updateError calls as strings, so the test sees
        // each task's outcome in order.
        PersistedTaskConsumer consumer = new PersistedTaskConsumer(tasks, new PersistedTaskManager<>() {
            @Override
            public void delete(PersistedRemoteTask task) {
                done.add("deleted " + task.getId());
            }

            @Override
            public void updateError(PersistedRemoteTask task) {
                done.add("error " + task.getId());
            }
        }, federated);
        Thread thread = new Thread(consumer);
        thread.start();

        // For task 1 the consumer reads A from node A and imports it, then deletes the task.
        tasks.add(new PersistedRemoteTask(1, A_SHA1, "fed-repo", 0));
        assertEquals("deleted 1", done.poll(10, TimeUnit.SECONDS));
        assertTrue(local.exists(request(A_SHA1)).exists());
        tasks.add(new PersistedRemoteTask(2, MISSING_SHA1, "fed-repo", 0));
        assertEquals("error 2", done.poll(10, TimeUnit.SECONDS));
        // Already local: no remote read, the task is just deleted
        nodes.get(0).stop();
        // Node A is stopped, so a deletion here shows the task was settled without it.
        tasks.add(new PersistedRemoteTask(3, A_SHA1, "fed-repo", 0));
        assertEquals("deleted 3", done.poll(10, TimeUnit.SECONDS));
        nodes.get(0).start();

        // Interrupted while it waits for a task, as shutdownNow does: it holds none, so none is marked
        thread.interrupt();
        // Half a second with no outcome shows the interrupted consumer marked nothing.
        assertNull(done.poll(500, TimeUnit.MILLISECONDS));
        // After consumer.interrupt, task 4 is never handled and the thread ends within five
        // seconds.
        consumer.interrupt();
        tasks.add(new PersistedRemoteTask(4, A_SHA1, "fed-repo", 0));
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(done.isEmpty());
    }
}
