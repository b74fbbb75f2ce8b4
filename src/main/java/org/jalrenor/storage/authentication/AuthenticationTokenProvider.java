package org.jalrenor.storage.authentication;

/**
 * Handed in by the host: a token for calls to another node.
 */
public interface AuthenticationTokenProvider {

    String getToken(String baseUrl, String useCase);
}
