package org.jalrenor.storage.binstore.providers.federated.v1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.multi.ConcurrentReadWhileWriteStream;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.federated.FederatedBinaryProviderBase;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

/**
 * The federated provider: the local chain is its next(), the remotes of a repo are its federation
 * members as the host knows them. Binaries read from remotes are written to a temp file on the way and
 * imported into the local chain later by a worker of this provider.
 */
@Slf4j
@BinaryProviderClassInfo(nativeName = "federated")
public class FederatedBinaryProvider extends FederatedBinaryProviderBase {
    private static final String REPOSITORY_KEY = BinaryElementHeaders.REPOSITORY_KEY.getHeaderName();
    // How long the import worker waits for a task before it looks whether it should stop
    private static final long IMPORT_POLL_SECONDS = 1;

    // "url repoKey" -> the remote provider of that member for that repo
    private final Map<String, FederatedRemoteBinaryProvider> remotes = new ConcurrentHashMap<>();
    private File lazyTempDir;
    private PersistedTaskQueue<LocalTaskData> lazyBinaries;
    private volatile boolean stopped;

    @Override
    public void initialize() {
        super.initialize();
        File dir = new File(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
                .getArtifactoryDataDir(), "federated/" + getId());
        lazyTempDir = ensureTempDirExists(new File(dir, "tmp"));
        // Persisted, so that downloads finished before a restart are still imported after it
        lazyBinaries = new PersistedTaskQueue<>(new File(dir, "tasks"), new LocalTaskData.Serializer());
        inputStreamHandler = new FederatedReadInputStreamHandler(getLongParam("parallelDownloadWindowInMillis"),
                getCallbackService().getTraceIdSupplier(), lazyTempDir, lazyBinaries, this, storageMetricRegistry);
        Thread importWorker = new Thread(this::importFinishedDownloads, "federated-import-" + getId());
        importWorker.setDaemon(true);
        importWorker.start();
    }

    @Override
    public void contextCreated() {
        // Nothing waits for the context
    }

    @Override
    public void contextDestroyed() {
        // Not interrupted: an import under way is finished first
        stopped = true;
    }

    @Override
    public List<BinaryProviderBase> getRemotes(BinaryElementRequest request) {
        String repoKey = request.getHeaders().get(REPOSITORY_KEY);
        return getCallbackService().getBinaryStoreContext().getFederatedMemberUrls(repoKey).stream()
                .map(url -> remotes.computeIfAbsent(url + " " + repoKey, key -> createRemote(url, repoKey)))
                .collect(Collectors.toList());
    }

    private FederatedRemoteBinaryProvider createRemote(String url, String repoKey) {
        ProviderMetaData metaData = new ProviderMetaData(getId() + "-" + repoKey + "-" + url, "federated-remote");
        metaData.addParam(new Param("remoteUrl", url));
        metaData.addParam(new Param("localRepoKey", repoKey));
        addSharedRemoteParams(metaData);
        FederatedRemoteBinaryProvider remote = new FederatedRemoteBinaryProvider();
        remote.setProviderMetaData(metaData);
        remote.setCallbackService(getCallbackService());
        remote.initialize();
        return remote;
    }

    /**
     * The URL of a known member whose hash this is, or null.
     */
    public String getRemoteUrlByHash(int urlHash) {
        return remotes.values().stream().map(remote -> remote.getParam("remoteUrl"))
                .filter(url -> url.hashCode() == urlHash).findFirst().orElse(null);
    }

    public BinaryElement addStreamLocally(BinaryStream binaryStream) throws IOException {
        return next().addStream(binaryStream);
    }

    /**
     * Binaries are stored locally only; the members fetch them from here.
     */
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        return addStreamLocally(binaryStream);
    }

    /**
     * A single read of a remote stream, written to a temp file on the way like a shared one, so that it
     * is imported locally the same way.
     */
    @Override
    protected InputStream getReaderInputStreamWrapper(InputStream inputStream, BinaryElementRequest request) {
        String repoKey = request.getHeaders().get(REPOSITORY_KEY);
        try {
            File tempFile = TmpFileHelper.createTempFile(lazyTempDir,
                    TmpFileHelper.buildSuffix(getContextTracingId(), repoKey));
            // Not shared, so nothing to release when it ends
            FederatedReadWhileWriteStreamWriter writer = new FederatedReadWhileWriteStreamWriter(inputStream,
                    tempFile, () -> { }, request.getSha1(), repoKey, lazyBinaries);
            return new ConcurrentReadWhileWriteStream(writer, storageMetricRegistry).newReader();
        } catch (IOException | RuntimeException e) {
            IOUtils.closeQuietly(inputStream);
            throw new BinaryStorageException("Failed to read " + request.getSha1() + " from a remote", e);
        }
    }

    /**
     * Tries the members of the origin repo (the repo the binary came from) when it is not the repo asked.
     */
    @Override
    protected InputStream getStreamFromOriginMirror(BinaryElementRequest request, Map<String, String> headers,
                                                    boolean multiRead) {
        String originRepoKey = headers.get(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName());
        if (StringUtils.isBlank(originRepoKey) || originRepoKey.equals(headers.get(REPOSITORY_KEY))) {
            return null;
        }
        Map<String, String> originHeaders = new HashMap<>(headers);
        originHeaders.put(REPOSITORY_KEY, originRepoKey);
        BinaryElementRequestImpl originRequest = new BinaryElementRequestImpl(request.getSha1(), request.getSha2(),
                request.getMd5(), request.getLength(), originHeaders);
        if (multiRead) {
            return getStreamFromCache(originRequest);
        }
        InputStream in = runTaskOnRemotes(originRequest, this::getStreamFromRemote);
        return in == null ? null : getReaderInputStreamWrapper(in, originRequest);
    }

    private void importFinishedDownloads() {
        while (!stopped) {
            LocalTaskData task = lazyBinaries.poll(IMPORT_POLL_SECONDS, TimeUnit.SECONDS);
            if (task != null) {
                importLocally(task);
            }
        }
        log.info("Import worker of {} stopped", getId());
    }

    private void importLocally(LocalTaskData task) {
        File file = new File(lazyTempDir, task.getTempFileName());
        BinaryElementRequestImpl request = new BinaryElementRequestImpl(task.getSha1());
        request.addHeader(BinaryElementHeaders.REPOSITORY_KEY, task.getRepoKey());
        try {
            if (!existsLocally(request).exists()) {
                try (PreProcessChecksumBinaryStream stream = new PreProcessChecksumBinaryStream(file)) {
                    stream.getHeaders().put(REPOSITORY_KEY, task.getRepoKey());
                    addStreamLocally(stream);
                }
                log.debug("Imported {} into the local provider", task.getSha1());
            }
        } catch (IOException | RuntimeException e) {
            // The binary stays remote only; a later read downloads it again
            log.warn("Failed to import {} into the local provider", task.getSha1(), e);
        } finally {
            FileUtils.deleteQuietly(file);
        }
    }
}
