/*
 * A remote binary provider, registered under the native name "federated-remote", whose HTTP
 * requests carry a token added up front by an auth interceptor. The token comes from the binary
 * store context's token provider, looked up by the remote's base URL and a fixed use-case string.
 * File collection is a no-op for this provider.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import jakarta.annotation.Nullable;

import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.utils.URIBuilder;
import org.jalrenor.access.http.auth.PreemptiveAccessAuthInterceptor;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;

@Slf4j
@BinaryProviderClassInfo(nativeName = "federated-remote")
public class FederatedRemoteBinaryProvider extends RemoteBinaryProvider {

    private static final String FEDERATED_BINARY_PROVIDER_USE_CASE = "$federated-binary-provider$";

    @Override
    protected HttpRequestInterceptor initAuthInterceptor() {
        return new PreemptiveAccessAuthInterceptor() {
            @Override
            protected String getOrCreateToken() {
                try {
                    AuthenticationTokenProvider tokenProvider = getCallbackService().getBinaryStoreContext().getTokenProvider().get();
                    // Only the scheme, host and port of the remote URL are passed to the token
                    // provider, so any path on the remote URL does not affect which token is
                    // returned.
                    String parsedBaseUrl = parseBaseUrl(getRemoteUrl());
                    return tokenProvider.getToken(parsedBaseUrl, FEDERATED_BINARY_PROVIDER_USE_CASE);
                } catch (MalformedURLException | URISyntaxException e) {
                    log.error("Failed getting authentication token for 'federated-binary-provider' use case", e);
                    // On a malformed URL the error is logged and an empty token is returned
                    // instead of propagating the exception out of the interceptor.
                    return "";
                }
            }
        };
    }

    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        // Not supported
    }

    private static String parseBaseUrl(String remoteUrl) throws MalformedURLException, URISyntaxException {
        URL url = new URL(remoteUrl);
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        URIBuilder urlBuilder = new URIBuilder();
        urlBuilder.setScheme(protocol);
        urlBuilder.setHost(host);
        // getPort returns -1 when the URL names no explicit port, so no port is set and the
        // scheme's default stays implied.
        if (port != -1) {
            urlBuilder.setPort(port);
        }
        return urlBuilder.build().toString();
    }
}
