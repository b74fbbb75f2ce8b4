package org.jalrenor.client.http.model;

import lombok.Data;

/**
 * The proxy an HTTP client built by the binary store config service goes through.
 */
@Data
public class ProxyConfig {
    private String host;
    private int port;
    private String username;
    private String password;
}
