package org.jalrenor.storage.authentication;

/**
 * Gives the bearer token with which this node calls another node. Only the host holds the access
 * tokens, so it implements this and hands it in through the binary store context.
 */
public interface AuthenticationTokenProvider {

    /**
     * @param baseUrl the other node's scheme, host and port (no path), the scope of the token
     * @param useCase who asks, so that the host can tell the callers apart
     * @return the token to send as "Authorization: Bearer &lt;token&gt;"
     */
    String getToken(String baseUrl, String useCase);
}
