/*
 * Stand-in for the package registry brivero-ai downloads the AI tools from, a public host that no
 * run may reach: serves, on loopback through the JDK's HTTP server, each published package's
 * latest document (version, dist.tarball, dist.integrity, dist.unpackedSize) and its tarball. A
 * package is published from its files, packed here as a gzipped tar under package/, and its
 * integrity is the sha512 of that tarball. A tarball can be replaced afterwards, as a broken
 * mirror would serve it, while the document keeps the published integrity.
 */
package com.brivero.next.host.ai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackageRegistry implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();

    public PackageRegistry() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The registry's address, in the place of https://registry.npmjs.org. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Makes name@version the latest: files maps paths under package/ to their (executable)
     * contents. Returns the tarball's address.
     */
    public String publish(String name, String version, Map<String, String> files)
            throws IOException, JSONException, NoSuchAlgorithmException {
        byte[] tarball = pack(files);
        String path = "/" + name + "/-/" + name.substring(name.lastIndexOf('/') + 1) + "-" + version + ".tgz";
        long size = 0;
        for (String content : files.values()) size += content.getBytes(StandardCharsets.UTF_8).length;
        served.put(path, tarball);
        // The real registry's version document carries more than this, such as dist.shasum; only
        // name, version and these three dist fields are served here.
        served.put("/" + name + "/latest", new JSONObject().put("name", name).put("version", version)
                .put("dist", new JSONObject().put("tarball", address() + path).put("unpackedSize", size)
                        .put("integrity", "sha512-" + Base64.getEncoder().encodeToString(
                                MessageDigest.getInstance("SHA-512").digest(tarball))))
                .toString().getBytes(StandardCharsets.UTF_8));
        return address() + path;
    }

    /** Serves other files at a tarball's address. */
    public void replace(String tarball, Map<String, String> files) throws IOException {
        served.put(tarball.substring(address().length()), pack(files));
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Only paths put by publish or replace are served, matched exactly and for any method; the
        // full package document at /<name>, which the real registry also serves, gives 404 here.
        byte[] body = served.get(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        exchange.close();
    }

    /** A ustar archive, gzipped, of regular files with mode 755 under package/. */
    private static byte[] pack(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
                byte[] header = new byte[512];
                field(header, 0, "package/" + file.getKey());
                field(header, 100, "0000755");
                field(header, 108, "0000000");
                field(header, 116, "0000000");
                field(header, 124, String.format("%011o", data.length));
                field(header, 136, String.format("%011o", System.currentTimeMillis() / 1000));
                Arrays.fill(header, 148, 156, (byte) ' ');
                header[156] = '0';
                field(header, 257, "ustar");
                field(header, 263, "00");
                int sum = 0;
                for (byte b : header) sum += b & 0xff;
                field(header, 148, String.format("%06o", sum));
                header[154] = 0;
                out.write(header);
                out.write(data);
                out.write(new byte[(512 - data.length % 512) % 512]);
            }
            out.write(new byte[1024]);
        }
        return bytes.toByteArray();
    }

    private static void field(byte[] header, int offset, String value) {
        byte[] text = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, header, offset, text.length);
    }

    @Override public void close() {
        server.stop(0);
    }
}
