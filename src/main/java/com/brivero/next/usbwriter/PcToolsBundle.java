/*
 * Downloads a fixed set of tool programs and a SHA-256 manifest from an HTTPS folder, and keeps
 * them only if every file matches its listed hash. download checks the base URL with base, fetches
 * the manifest through a pluggable Fetch and validates it with parse. It then fetches each program
 * and compares sha of its bytes with the manifest entry. The manifest is fetched a second time and
 * must be byte-identical before the bundle is built. https has the same signature as Fetch.get,
 * and every failure is a Failure carrying a short code.
 */
package com.brivero.next.usbwriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class PcToolsBundle {
    /**
     * This order fixes the download order and the iteration order of files, and the manifest is
     * appended after these; parse demands that the manifest lists exactly these names.
     */
    public static final String[] PROGRAMS = {
            "autostart.sh", "brivero-autostart-main", "brivero-builder-multiprofile",
            "brivero-network", "brivero-network-server", "brivero-network-server.py",
            "brivero_ssh.py"
    };
    public static final String MANIFEST = "pc-tools.sha256";
    public static final String DEFAULT_BASE =
            "https://downloads.example/releases/pc-tools/";
    /**
     * Per-file cap of 2 MiB (2,097,152 bytes), applied while fetching and checked again
     * afterwards.
     */
    public static final int FILE_LIMIT = 2 * 1024 * 1024;

    public final String release;
    /**
     * Keys are the program names in PROGRAMS order followed by MANIFEST, and the constructor wraps
     * the map read-only.
     */
    public final Map<String, byte[]> files;

    public interface Progress {
        void stage(String phase, int done, int total);
        /**
         * Called between steps; an implementation stops the work by throwing.
         */
        void check() throws IOException;
    }

    public interface Fetch {
        byte[] get(URL url, int limit, Progress progress) throws IOException;
    }

    private PcToolsBundle(Map<String, byte[]> files, String release) {
        this.files = Collections.unmodifiableMap(files);
        this.release = release;
    }

    public static URL base(String supplied) throws IOException {
        URL u = new URL(supplied);
        // The path must end in a slash so that names resolve inside the folder: with
        // /releases/pc-tools/ the name autostart.sh becomes /releases/pc-tools/autostart.sh, while
        // without the slash the last segment pc-tools would be replaced.
        if (!u.getProtocol().equals("https") || u.getHost().isEmpty()
                || u.getUserInfo() != null || u.getQuery() != null
                || u.getRef() != null || !u.getPath().endsWith("/")) {
            throw new Failure("TOOLS_BAD_URL");
        }
        return u;
    }

    public static PcToolsBundle download(String supplied, Fetch fetch, Progress progress) throws IOException {
        URL root = base(supplied);
        progress.check();
        // The total counts the seven programs plus the manifest, so it is 8 here.
        progress.stage("downloading", 0, PROGRAMS.length + 1);
        byte[] manifest = fetch.get(new URL(root, MANIFEST), 8 * 1024, progress);
        Map<String, String> expected = parse(manifest);
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
        for (String program : PROGRAMS) {
            progress.check();
            byte[] data = fetch.get(new URL(root, program), FILE_LIMIT, progress);
            // The length is checked again because Fetch is pluggable. expected.get cannot be null
            // here, since parse requires every program to be listed.
            if (data.length == 0 || data.length > FILE_LIMIT
                    || !sha(data).equals(expected.get(program))) {
                throw new Failure("TOOLS_VERIFY_FAILED");
            }
            files.put(program, data);
            progress.stage("downloading", files.size(), PROGRAMS.length + 1);
        }
        progress.check();
        // The manifest is fetched again so a release replaced mid-download is rejected.
        if (!Arrays.equals(manifest,
                fetch.get(new URL(root, MANIFEST), 8 * 1024, progress))) {
            throw new Failure("TOOLS_RELEASE_CHANGED");
        }
        files.put(MANIFEST, manifest);
        // The release identifier is the hex SHA-256 of the manifest bytes.
        return new PcToolsBundle(files, sha(manifest));
    }

    public static Map<String, String> parse(byte[] bytes) throws IOException {
        if (bytes.length == 0 || bytes.length > 8 * 1024) {
            throw new Failure("TOOLS_MANIFEST_INVALID");
        }
        String text = new String(bytes, StandardCharsets.US_ASCII);
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        // A limit of -1 keeps trailing empty strings, which are then skipped like blank lines, so
        // a final newline is accepted.
        for (String line : text.split("\n", -1)) {
            if (line.isEmpty()) continue;
            // Each line is 64 lowercase hex digits, two spaces and a name, so the name starts at
            // index 66.
            if (!line.matches("[a-f0-9]{64}  [a-zA-Z0-9._-]+")) {
                throw new Failure("TOOLS_MANIFEST_INVALID");
            }
            String name = line.substring(66);
            // A non-null result from put means the name was listed twice.
            if (!Arrays.asList(PROGRAMS).contains(name)
                    || out.put(name, line.substring(0, 64)) != null) {
                throw new Failure("TOOLS_MANIFEST_INVALID");
            }
        }
        // Only names from PROGRAMS are accepted and none of them twice, so seven entries means
        // each program appears exactly once.
        if (out.size() != PROGRAMS.length) throw new Failure("TOOLS_MANIFEST_INVALID");
        return out;
    }

    public static String sha(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder();
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff. The
            // result is 64 lowercase hex characters, matching the manifest format.
            for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public static byte[] https(URL url, int limit, Progress progress) throws IOException {
        if (!url.getProtocol().equals("https")) throw new Failure("TOOLS_BAD_URL");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "Brivero/2.0");
        try {
            // The 90-second deadline covers the whole transfer but is checked only after each
            // chunk arrives. The 15-second timeouts bound the connect and each read.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
            progress.check();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Failure("TOOLS_NETWORK");
            try (InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    progress.check();
                    if (System.nanoTime() > deadline) throw new Failure("TOOLS_NETWORK");
                    // The cap is checked before writing: with the 2 MiB limit, 2,090,000 bytes
                    // held plus an 8192-byte read gives 2,098,192, which fails.
                    if (out.size() + read > limit) throw new Failure("TOOLS_SIZE_LIMIT");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The code doubles as the exception message.
     */
    public static final class Failure extends IOException {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }
}
