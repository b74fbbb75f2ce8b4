/*
 * Adds remote fallback to a provider chain: exists and getStream first ask the next provider. Only
 * on a local miss, for a request with a repository key and without the headers marking it as
 * forwarded, do they publish a FederatedRemoteRepoEvent and go remote. Remotes are tried in
 * getRemotes order through runTaskOnRemotes, each call marked with SKIP_FEDERATED, while local
 * calls get that header stripped. Subclasses supply the remotes, the remote stream wrapper and the
 * origin-mirror lookup; multiReadEnabled switches getStream from the remote loop to the cache
 * handler.
 */
package org.jalrenor.storage.binstore.providers.federated;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.exceptions.federation.FederationClientException;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.multi.InputStreamHandler;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.events.FederatedRemoteRepoEvent;

@Slf4j
public abstract class FederatedBinaryProviderBase extends BinaryProviderBase implements ContextListener {
    /**
     * Chooses the getStream fallback: false walks the remotes and then the origin mirror, true
     * asks inputStreamHandler and then the origin mirror in multi-read mode.
     */
    protected boolean multiReadEnabled;
    /**
     * Nothing in this class assigns it; getStreamFromCache turns any exception it throws into
     * null.
     */
    protected InputStreamHandler inputStreamHandler;

    @Override
    public void initialize() {
        super.initialize();
        // Read once here, so a later change to the parameter takes effect only on a new
        // initialize.
        multiReadEnabled = getBooleanParam("multiReadEnabled");
        getCallbackService().registerContextListener(this);
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        Map<String, String> headers = request.getHeaders();
        boolean requestFromAnotherRemoteNode = isRequestFromAnotherRemoteNode(headers);
        boolean requestFromFederatedMirror = isRequestFromFederatedMirror(headers);
        // check locally
        BinaryElementRequestImpl binaryRequest = new BinaryElementRequestImpl(request.getSha1(), request.getSha2(),
                request.getMd5(), request.getLength(), getRelevantHeaders(headers));
        BinaryProvidersResponseMap localResponse = next().exists(binaryRequest);
        // A local hit is returned before the repository key header is checked, so missing headers
        // fail only requests that must go remote.
        if (localResponse.exists()) {
            return localResponse;
        } else {
            // Throws BinaryStorageException when headers are null or lack the repository key,
            // which also guarantees non-null headers for isFederatedRepo below.
            validateMandatoryHeaders(headers);
            // check remote
            if (isFederatedRepo(headers) && !requestFromAnotherRemoteNode && !requestFromFederatedMirror) {
                String repoKey = headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
                BinaryStoreConfigService configService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
                // The event is published before any remote is contacted, even if no remote then
                // holds the binary.
                configService.publishStorageEvent(new FederatedRemoteRepoEvent(this, repoKey));
                try {
                    // existsInRemote returns null for a remote whose localRepoKey differs or that
                    // lacks the binary, so the first matching remote that has it wins.
                    BinaryProvidersResponseMap result = runTaskOnRemotes(request, this::existsInRemote);
                    if (result != null) {
                        return result;
                    }
                } catch (FederationClientException e) {
                    throw new BinaryStorageException("Failed to get remotes for repo: " + repoKey, e);
                }
            }
        }
        // Reached on a local miss when remotes were skipped or all returned null; the NOT_PRESENT
        // entry is built from the original request.
        return addResponse(BinaryElementState.NOT_PRESENT, request);
    }

    /**
     * Asks only the next provider, with the request as given: no header stripping and no remote
     * fallback.
     */
    public BinaryProvidersResponseMap existsLocally(BinaryElementRequestImpl request) {
        return next().exists(request);
    }

    @Override
    @NonNull
    public InputStream getStream(BinaryElementRequest request) throws BinaryStorageException, BinaryNotFoundException {
        Map<String, String> headers = request.getHeaders();
        boolean requestFromAnotherRemoteNode = isRequestFromAnotherRemoteNode(headers);
        boolean requestFromFederatedMirror = isRequestFromFederatedMirror(headers);
        // Only a BinaryNotFoundException from the local chain triggers the fallback; other
        // failures propagate unchanged.
        try {
            // Try locally
            return modifyRequestAndGetStream(request, headers);
        } catch (BinaryNotFoundException binaryNotFoundException) {
            // Try remotes
            if (headers != null && headers.containsKey(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())) {
                // Forwarded requests skip every fallback and rethrow the original local not-found
                // exception below.
                if (!requestFromFederatedMirror && !requestFromAnotherRemoteNode) {
                    String repoKey = headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
                    BinaryStoreConfigService configService = getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService();
                    configService.publishStorageEvent(new FederatedRemoteRepoEvent(this, repoKey));
                    if (!multiReadEnabled) {
                        try {
                            // Uses the non-rethrowing overload, so per-remote not-found exceptions
                            // are swallowed and null means no remote supplied the stream.
                            InputStream in = runTaskOnRemotes(request, this::getStreamFromRemote);
                            if (in != null) {
                                return getReaderInputStreamWrapper(in, request);
                            }
                            // Try Origin
                            InputStream streamFromOrigin = getStreamFromOriginMirror(request, headers, false);
                            if (streamFromOrigin != null) {
                                return streamFromOrigin;
                            }
                        } catch (FederationClientException e) {
                            throw new BinaryStorageException("Failed to get remotes for repo: " + repoKey, e);
                        }
                    } else {
                        // Try cache
                        InputStream stream = getStreamFromCache(request);
                        if (stream != null) {
                            return stream;
                        }
                        InputStream streamFromOrigin = getStreamFromOriginMirror(request, headers, true);
                        if (streamFromOrigin != null) {
                            return streamFromOrigin;
                        }
                    }
                }
                // Every fallback came back empty, so the caller sees the exception from the local
                // lookup.
                throw binaryNotFoundException;
            } else {
                throw new BinaryNotFoundException("Couldn't find mandatory header: repoKey, failing request");
            }
        }
    }

    /**
     * Both failure kinds yield null so getStream can go on to the origin mirror; a not-found is
     * logged at trace level, anything else at error level.
     */
    protected InputStream getStreamFromCache(BinaryElementRequest request) {
        try {
            return inputStreamHandler.getStream(request);
        } catch (BinaryNotFoundException e) {
            log.trace("Exception while retrieving binary {} from remotes", request.getSha1(), e);
            return null;
        } catch (Exception e) {
            log.error("Exception while retrieving binary {} from remotes", request.getSha1(), e);
            return null;
        }
    }

    /**
     * Uses the same header filtering as exists; a not-found from the next provider propagates to
     * the catch in getStream.
     */
    protected InputStream modifyRequestAndGetStream(BinaryElementRequest request, Map<String, String> headers) {
        BinaryElementRequestImpl binaryRequest = new BinaryElementRequestImpl(request.getSha1(), request.getSha2(),
                request.getMd5(), request.getLength(), getRelevantHeaders(headers));
        return next().getStream(binaryRequest);
    }

    protected abstract InputStream getReaderInputStreamWrapper(InputStream inputStream, BinaryElementRequest request);

    protected abstract InputStream getStreamFromOriginMirror(BinaryElementRequest request,
                                                             Map<String, String> headers, boolean multiRead);

    @Override
    public boolean delete(BinaryElementRequest request) {
        // delete route only locally
        return next().delete(request);
    }

    /**
     * Turns the null result for "no remote had it" into BinaryNotFoundException; because the
     * non-rethrowing overload is used, a remote's own not-found exception is replaced by this one.
     */
    public InputStream runTaskOnRemotesWithException(BinaryElementRequest request) {
        InputStream stream = runTaskOnRemotes(request, this::getStreamFromRemote);
        if (stream == null) {
            throw new BinaryNotFoundException("runTaskOnRemotes returned null");
        }
        return stream;
    }

    public <T> T runTaskOnRemotes(BinaryElementRequest request, Operator<T> operator) {
        return runTaskOnRemotes(request, operator, false);
    }

    /**
     * Headers are validated first, so a request without a repository key throws
     * BinaryStorageException before any remote is asked. Remotes are tried in list order and the
     * first non-null result is returned; exceptions other than BinaryNotFoundException escape and
     * stop the loop.
     */
    public <T> T runTaskOnRemotes(BinaryElementRequest request, Operator<T> operator, boolean reThrowBinaryNotFound) {
        validateMandatoryHeaders(request.getHeaders());
        List<BinaryProviderBase> unmodifiedRemotes = getRemotes(request);
        BinaryNotFoundException exceptionFromLastRemote = null;
        for (BinaryProviderBase remote : unmodifiedRemotes) {
            // Cleared on every pass, so only the last remote's outcome counts. With three remotes
            // where the first throws not-found and the other two return null, the method returns
            // null even when reThrowBinaryNotFound is true.
            exceptionFromLastRemote = null;
            try {
                T result = tryOperate(request, operator, remote);
                if (result != null) {
                    return result;
                }
            } catch (BinaryNotFoundException e) {
                exceptionFromLastRemote = e;
            }
        }
        if (reThrowBinaryNotFound && exceptionFromLastRemote != null) {
            throw exceptionFromLastRemote;
        }
        return null;
    }

    /**
     * A remote with read disabled gets one activation attempt; if that fails, null lets the caller
     * move on to the next remote.
     */
    private static <T> T tryOperate(BinaryElementRequest request, Operator<T> operator, BinaryProviderBase remote) {
        if (remote.isReadActive()) {
            return operator.operate(remote, request);
        }
        // If remote is not active, try to activate it
        log.debug("Read on Remote {} is disabled. Trying to activate.", remote.getId());
        if (remote.tryToActivate()) {
            log.info("Activation of {} succeeded. Trying again pulling the file.", remote.getId());
            return operator.operate(remote, request);
        }
        log.warn("Failed to active read on remote {}", remote.getId());
        return null;
    }

    @Nullable
    protected BinaryProvidersResponseMap existsInRemote(BinaryProviderBase binaryProvider, BinaryElementRequest request) {
        Map<String, String> headers = request.getHeaders();
        String repoKey = headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
        // Only a remote whose localRepoKey parameter equals the request's repository key is asked,
        // and a negative answer becomes null so runTaskOnRemotes keeps looking.
        if (binaryProvider.getParam("localRepoKey").equals(repoKey)) {
            BinaryProvidersResponseMap result = binaryProvider.exists(request);
            if (result.exists()) {
                return result;
            }
        }
        return null;
    }

    public abstract List<BinaryProviderBase> getRemotes(BinaryElementRequest request);

    @Nullable
    public InputStream getStreamFromRemote(BinaryProviderBase binaryProvider, BinaryElementRequest request) {
        // The remote gets a copy marked with SKIP_FEDERATED, unlike existsInRemote, which passes
        // the request unchanged.
        BinaryElementRequestImpl federatedBinaryRequest = toFederatedBinaryRequest(request);
        return binaryProvider.getStream(federatedBinaryRequest);
    }

    @NonNull
    private BinaryElementRequestImpl toFederatedBinaryRequest(BinaryElementRequest request) {
        // Copying leaves the caller's header map untouched; runTaskOnRemotes has already ensured
        // the headers are non-null, which the HashMap copy needs.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        // isRequestFromFederatedMirror checks only that this key is present, so any value marks
        // the request as forwarded.
        headers.put(BinaryElementHeaders.SKIP_FEDERATED.getHeaderName(), "true");
        return new BinaryElementRequestImpl(request.getSha1(), request.getSha2(),
                request.getMd5(), request.getLength(), headers);
    }

    @Override
    @NonNull
    public StorageInfo getStorageInfo() {
        // Storage figures here, like accessibility below, come from the next provider only;
        // remotes are not consulted.
        return next().getStorageInfo();
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        return next().isAccessible(headers);
    }

    private boolean isRequestFromFederatedMirror(Map<String, String> headers) {
        return headers != null && headers.containsKey(BinaryElementHeaders.SKIP_FEDERATED.getHeaderName());
    }

    /**
     * LOCAL_ONLY marks a request from another remote node; as with SKIP_FEDERATED, only its
     * presence matters and a null map counts as absent.
     */
    private boolean isRequestFromAnotherRemoteNode(Map<String, String> headers) {
        return headers != null && headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
    }

    @Nullable
    private Map<String, String> getRelevantHeaders(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        // Drops SKIP_FEDERATED by a case-insensitive key match and returns a new map; null headers
        // stay null.
        return headers.entrySet().stream()
                .filter(e -> !BinaryElementHeaders.SKIP_FEDERATED.getHeaderName()
                        .equalsIgnoreCase(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    protected File ensureTempDirExists(File dir) {
        try {
            // Files.createDirectories succeeds when the directory already exists, so this can be
            // called on every use; an IOException becomes BinaryStorageException.
            Files.createDirectories(dir.toPath());
            return dir;
        } catch (IOException e) {
            throw new BinaryStorageException("Failed to create directory: " + dir, e);
        }
    }

    private boolean isFederatedRepo(Map<String, String> headers) {
        if (!headers.containsKey(BinaryElementHeaders.FEDERATED_REPO.getHeaderName())) {
            // a missing header is treated as a federated repo
            log.warn("Couldn't find header: federatedRepo");
            return true;
        }
        // BooleanUtils.toBoolean accepts values such as true, yes or on, ignoring case; anything
        // else, including an empty value, means not federated.
        return BooleanUtils.toBoolean(headers.get(BinaryElementHeaders.FEDERATED_REPO.getHeaderName()));
    }

    protected void validateMandatoryHeaders(Map<String, String> headers) {
        if (headers == null || !headers.containsKey(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())) {
            throw new BinaryStorageException("Couldn't find mandatory header: repoKey, failing request");
        }
    }

    protected void addSharedRemoteParams(ProviderMetaData providerMetaData) {
        // add the remote connection params
        providerMetaData.addParam(new Param("connectionRetry", getParam("remoteConnectionRetry")));
        providerMetaData.addParam(new Param("checkPeriod", getParam("remoteCheckPeriod")));
        providerMetaData.addParam(new Param("connectionTimeout", getParam("remoteConnectionTimeout")));
        providerMetaData.addParam(new Param("socketTimeout", getParam("remoteSocketTimeout")));
        providerMetaData.addParam(new Param("maxConnections", getParam("remoteMaxConnections")));
        providerMetaData.addParam(new Param("connectionPoolTimeToLive", getParam("remoteConnectionPoolTimeToLive")));
    }

    /**
     * The task runTaskOnRemotes applies to one remote; returning null means this remote gave
     * nothing and the next one should be tried.
     */
    public interface Operator<T> {
        T operate(BinaryProviderBase binaryProvider, BinaryElementRequest request);
    }
}
