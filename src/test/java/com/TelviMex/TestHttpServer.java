/*
 * Starts a JDK HTTP server on a free loopback port, lets tests register canned responses per path
 * with chained serve calls, builds URLs from the bound port, and stops the server on close.
 */
package com.TelviMex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A local HTTP server on 127.0.0.1 for the tests: each path answers a status, type and body. */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * The body is encoded once, so every request to this path, or any path it prefixes, gets the
     * same bytes.
     */
    TestHttpServer serve(String path, int status, String contentType, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body gives length 0, which the JDK server sends as chunked encoding.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A zero delay stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
