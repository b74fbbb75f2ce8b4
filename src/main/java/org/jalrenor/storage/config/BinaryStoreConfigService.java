package org.jalrenor.storage.config;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.jalrenor.client.http.model.ProxyConfig;

/**
 * The binary store's settings as the caller gives them: the data dir, the GCS credentials file,
 * overrides of the {@link BinaryStoreConstValues}, whether it runs as a multi-tenant service, and
 * listeners for the storage events providers publish.
 */
public class BinaryStoreConfigService {
    private final File dataDir;
    @Getter
    @Setter
    private File binaryStoreGcpCredentialsFile;
    /**
     * True when the binary store serves many tenants (credentials then come with each provider's
     * params instead of a file of the binary store).
     */
    @Getter
    @Setter
    private boolean aol;
    private final Map<BinaryStoreConstValues, String> values = new EnumMap<>(BinaryStoreConstValues.class);
    private final List<Consumer<Object>> storageEventListeners = new CopyOnWriteArrayList<>();

    public BinaryStoreConfigService(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * The data dir the caller gave (the name is the one the providers call).
     */
    public File getArtifactoryDataDir() {
        return dataDir;
    }

    public void setValue(BinaryStoreConstValues key, String value) {
        values.put(key, value);
    }

    public String getValue(BinaryStoreConstValues key) {
        return values.getOrDefault(key, key.getDefaultValue());
    }

    public long getLongValue(BinaryStoreConstValues key) {
        return Long.parseLong(getValue(key));
    }

    public boolean getBoolValue(BinaryStoreConstValues key) {
        return Boolean.parseBoolean(getValue(key));
    }

    public void addStorageEventListener(Consumer<Object> listener) {
        storageEventListeners.add(listener);
    }

    public void publishStorageEvent(Object event) {
        storageEventListeners.forEach(listener -> listener.accept(event));
    }

    /**
     * An HTTP client from the params maxConnectionsPerRoute, maxConnectionsTotal, connectionTimeout
     * and socketTimeout (millis; absent ones keep the client's defaults), through the proxy when one
     * is given. It is a client whose getParams() can still be changed by the caller.
     *
     * @param retryOnFailure whether failed idempotent requests are retried (3 times)
     */
    @SuppressWarnings("deprecation")
    public CloseableHttpClient createClosableHttpClient(Map<String, String> params, ProxyConfig proxy,
            boolean retryOnFailure) {
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
        if (StringUtils.isNotBlank(params.get("maxConnectionsTotal"))) {
            connectionManager.setMaxTotal(Integer.parseInt(params.get("maxConnectionsTotal")));
        }
        if (StringUtils.isNotBlank(params.get("maxConnectionsPerRoute"))) {
            connectionManager.setDefaultMaxPerRoute(Integer.parseInt(params.get("maxConnectionsPerRoute")));
        }
        BasicHttpParams httpParams = new BasicHttpParams();
        if (StringUtils.isNotBlank(params.get("connectionTimeout"))) {
            HttpConnectionParams.setConnectionTimeout(httpParams, Integer.parseInt(params.get("connectionTimeout")));
        }
        if (StringUtils.isNotBlank(params.get("socketTimeout"))) {
            HttpConnectionParams.setSoTimeout(httpParams, Integer.parseInt(params.get("socketTimeout")));
        }
        DefaultHttpClient client = new DefaultHttpClient(connectionManager, httpParams);
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(retryOnFailure ? 3 : 0, false));
        if (proxy != null && StringUtils.isNotBlank(proxy.getHost())) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxy.getHost(), proxy.getPort()));
            if (proxy.getUsername() != null) {
                client.getCredentialsProvider().setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                        new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            }
        }
        return client;
    }
}
