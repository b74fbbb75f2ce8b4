package org.jalrenor.stubs.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Stands in for another node of a federation: the remote binary store that RemoteBinaryProvider asks
 * over HTTP. No such node can be had here, so this small server on the JDK's HttpServer speaks the
 * protocol described at the top of RemoteBinaryProvider: HEAD and GET of {@code <url>/binaries/<sha1>}
 * and GET of {@code <url>/ping}. It serves the binaries of a folder, each in a file named by its
 * sha1, and answers 401 to any request that lacks "Authorization: Bearer &lt;token&gt;" with the
 * token it was given. It can be stopped and started again on the same port, as a node that goes down
 * and comes back.
 */
@Slf4j
public class RemoteNodeStub {
    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");

    private final Path folder;
    private final String token;
    private final String basePath;
    private int port;
    private HttpServer server;

    /**
     * @param basePath the path part of the node's URL (e.g. "/node"), so that callers see a URL with a
     *                 path, as a real node's URL has
     */
    public RemoteNodeStub(Path folder, String token, String basePath) {
        this.folder = folder;
        this.token = token;
        this.basePath = basePath;
    }

    /**
     * Starts on a free port of 127.0.0.1 the first time, and on that same port after a stop.
     */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(basePath, this::handle);
        server.start();
        port = server.getAddress().getPort();
        log.debug("Remote node stand-in serving {} at {}", folder, getUrl());
    }

    public synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /**
     * The remoteUrl that reaches this node.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + port + basePath;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(basePath.length());
            if ("/ping".equals(path) && "GET".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
            } else if (path.startsWith("/binaries/") && ("GET".equals(method) || "HEAD".equals(method))) {
                sendBinary(exchange, path.substring("/binaries/".length()), "HEAD".equals(method));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendBinary(HttpExchange exchange, String sha1, boolean headOnly) throws IOException {
        // Only a sha1 names a file here, so no request reaches a path outside the folder.
        if (!SHA1.matcher(sha1).matches()) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        Path file = folder.resolve(sha1);
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else if (headOnly) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        }
    }
}
