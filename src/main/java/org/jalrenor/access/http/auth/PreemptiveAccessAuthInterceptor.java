package org.jalrenor.access.http.auth;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Puts "Authorization: Bearer &lt;token&gt;" on every request of the client it is installed on.
 * Preemptive: the token goes with the first request instead of after a 401 challenge, since the
 * other node answers a request without it with 401 and no challenge to respond to.
 */
public abstract class PreemptiveAccessAuthInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) {
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + getOrCreateToken());
    }

    /**
     * Asked for each request, so a token that the source renews is picked up without a new client.
     */
    protected abstract String getOrCreateToken();
}
