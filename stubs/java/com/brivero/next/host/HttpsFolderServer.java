package com.brivero.next.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the PC tools release server: serves the files of a folder over https on loopback
 * (the JDK's HttpsServer), with a certificate made for the run by the JDK's keytool. Making the
 * certificate also makes this JVM trust it, as a device trusts an installed certificate: the
 * default SSLContext and HttpsURLConnection's default socket factory trust it alone.
 */
public final class HttpsFolderServer implements AutoCloseable {
    private static final char[] PASSWORD = "brivero".toCharArray();
    private static SSLContext serverContext;
    private final HttpsServer server;

    private HttpsFolderServer(HttpsServer server) { this.server = server; }

    /** Serves folder at {@link #base()} until closed. */
    public static HttpsFolderServer serve(File folder) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificate()));
        server.createContext("/", exchange -> answer(folder, exchange));
        server.start();
        return new HttpsFolderServer(server);
    }

    public String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override public void close() { server.stop(0); }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!exchange.getRequestMethod().equals("GET") || !file.isFile()
                    || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
    }

    private static synchronized SSLContext certificate() throws IOException, GeneralSecurityException {
        if (serverContext != null) return serverContext;
        File store = Files.createTempFile("brivero-release", ".p12").toFile();
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "release", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        try {
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("release", keys.getCertificate("release"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return serverContext = server;
    }
}
