package org.jalrenor.storage.binstore.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;

/**
 * Reads binaries from another node over HTTP. The protocol, all under the {@code remoteUrl} param (a
 * base URL that may carry a path):
 * <ul>
 *     <li>{@code HEAD <remoteUrl>/binaries/<sha1>}: 200 when the node holds the binary, 404 when not.</li>
 *     <li>{@code GET <remoteUrl>/binaries/<sha1>}: 200 with the binary's bytes, 404 when not held.</li>
 *     <li>{@code GET <remoteUrl>/ping}: 200 when the node is up; asked by {@link #tryToActivate()}.</li>
 * </ul>
 * Every request carries the header that the interceptor from {@link #initAuthInterceptor()} sets (a
 * bearer token) and the binary request's headers, each as {@code X-Binary-<name>: <value>} with the
 * value URL-encoded in UTF-8. Any other status (such as 401 for a refused token) fails the call.
 * <p>
 * A connection that fails makes the provider read-inactive; {@link #tryToActivate()} pings the node
 * again once {@code checkPeriod} milliseconds have passed since the last failure or check. The
 * connection params: {@code connectionRetry} (retries of a failed connection), {@code connectionTimeout}
 * and {@code socketTimeout} (ms), {@code maxConnections} (pool size) and {@code connectionPoolTimeToLive}
 * (ms a pooled connection lives). Absent or 0 means no retry, no timeout, the HTTP client's default pool
 * size and no limit on a pooled connection's life.
 */
@Slf4j
public abstract class RemoteBinaryProvider extends BinaryProviderBase implements BinaryProviderFileCollectionSupport {
    private static final String HEADER_PREFIX = "X-Binary-";

    private CloseableHttpClient client;
    private long checkPeriod;
    private volatile boolean readActive = true;
    private volatile long lastCheck;

    @Override
    public void initialize() {
        super.initialize();
        checkPeriod = getLongParam("checkPeriod");
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(getIntParam("connectionTimeout"))
                .setSocketTimeout(getIntParam("socketTimeout"))
                .build();
        client = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnTotal(getIntParam("maxConnections"))
                .setMaxConnPerRoute(getIntParam("maxConnections"))
                .setConnectionTimeToLive(getLongParam("connectionPoolTimeToLive"), TimeUnit.MILLISECONDS)
                // No exception classes are exempt, so a refused or timed-out connection is retried too.
                .setRetryHandler(new DefaultHttpRequestRetryHandler(getIntParam("connectionRetry"), false, List.of()) { })
                .addInterceptorLast(initAuthInterceptor())
                .build();
    }

    /**
     * @return the interceptor that authenticates this node's requests to the other node
     */
    protected abstract HttpRequestInterceptor initAuthInterceptor();

    public String getRemoteUrl() {
        return getParam("remoteUrl");
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        int status;
        try (CloseableHttpResponse response = execute(new HttpHead(binaryUrl(request)), request)) {
            status = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            throw markInactive(e);
        }
        if (status == HttpStatus.SC_OK) {
            return addResponse(BinaryElementState.PRESENT, request);
        }
        if (status == HttpStatus.SC_NOT_FOUND) {
            return addResponse(BinaryElementState.NOT_PRESENT, request);
        }
        throw unexpectedStatus(status, request);
    }

    @Override
    @NonNull
    public InputStream getStream(BinaryElementRequest request) {
        CloseableHttpResponse response;
        int status;
        try {
            response = execute(new HttpGet(binaryUrl(request)), request);
            status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                // Closing this stream releases the connection, so the response stays open until then.
                return response.getEntity().getContent();
            }
        } catch (IOException e) {
            throw markInactive(e);
        }
        IOUtils.closeQuietly(response);
        if (status == HttpStatus.SC_NOT_FOUND) {
            throw new BinaryNotFoundException("Binary " + request.getSha1() + " not found on " + getRemoteUrl());
        }
        throw unexpectedStatus(status, request);
    }

    /**
     * The other node is only read from, so a binary to store goes on down the chain.
     */
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        return next().addStream(binaryStream);
    }

    /**
     * The other node's binaries are its own to delete, so the request goes on down the chain.
     */
    @Override
    public boolean delete(BinaryElementRequest request) {
        return next().delete(request);
    }

    /**
     * The other node's layout is not seen from here.
     */
    @Override
    public Optional<Integer> getFolderPrefixLength() {
        return Optional.empty();
    }

    @Override
    public boolean isReadActive() {
        return readActive;
    }

    @Override
    public synchronized boolean tryToActivate() {
        if (readActive) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (now - lastCheck < checkPeriod) {
            return false;
        }
        lastCheck = now;
        try (CloseableHttpResponse response = client.execute(new HttpGet(url("/ping")))) {
            readActive = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (IOException e) {
            log.debug("Remote {} is still unreachable", getRemoteUrl(), e);
        }
        return readActive;
    }

    private CloseableHttpResponse execute(HttpRequestBase httpRequest, BinaryElementRequest request) throws IOException {
        Map<String, String> headers = request.getHeaders();
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (value != null) {
                    httpRequest.setHeader(HEADER_PREFIX + name, URLEncoder.encode(value, StandardCharsets.UTF_8));
                }
            });
        }
        return client.execute(httpRequest);
    }

    private BinaryStorageException markInactive(IOException e) {
        readActive = false;
        lastCheck = System.currentTimeMillis();
        log.warn("Remote {} is unreachable, read is disabled until it answers again: {}", getRemoteUrl(), e.getMessage());
        return new BinaryStorageException("Failed to reach remote " + getRemoteUrl(), e);
    }

    private BinaryStorageException unexpectedStatus(int status, BinaryElementRequest request) {
        return new BinaryStorageException("Remote " + getRemoteUrl() + " answered " + status + " for binary " + request.getSha1());
    }

    private String binaryUrl(BinaryElementRequest request) {
        return url("/binaries/" + request.getSha1());
    }

    private String url(String path) {
        return StringUtils.removeEnd(getRemoteUrl(), "/") + path;
    }
}
