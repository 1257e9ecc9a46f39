/*
 * Serves one folder's files on loopback with the JDK HttpServer: a GET for a regular file inside
 * the normalized root gets 200 and its bytes, anything else 404 without a body.
 */
package com.brivero.next.host.usb;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the release download server: the JDK's own HTTP server serving the static files of
 * one folder (a manifest and its chunks, or any release files) on loopback. GET only; a path
 * outside the folder or a missing file is 404.
 * Run alone: {@code java ... ReleaseServer FOLDER [PORT]} prints the base URL and serves until
 * stopped.
 */
public final class ReleaseServer implements AutoCloseable {
    private final HttpServer server;

    public ReleaseServer(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root)
                    && Files.isRegularFile(file);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
            }
            exchange.close();
        });
        server.start();
    }

    /** The folder's URL, ending with a slash: {@code http://127.0.0.1:PORT/}. */
    public String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
    }

    @Override public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReleaseServer served = new ReleaseServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(served.base());
    }
}
