/*
 * Parses and checks a tab-separated starter inventory. read buffers the stream up to 8 MiB and
 * hands the bytes to the private constructor. The constructor checks the header, compares a
 * SHA-256 of the body with the header revision, builds one Entry per line, and checks the counts
 * and limits. It keeps the raw bytes in encoded so the installer can store the exact verified
 * text. The static helpers validatePath, digest, hex and resolve are also used by StarterInstaller
 * to check paths and hashes while it installs.
 */
package com.brivero.next.packages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Immutable, hash-verified starter manifest bundled under APK assets/starter/index.tsv. */
public final class StarterIndex {
    /** One file from the profile. Native entries map to libgermux-starter-<sha>.so. */
    public static final class Entry {
        public final String path;
        public final long bytes;
        public final String sha256;
        public final int mode;
        public final String nativeName;
        public final String owner;
        public final boolean nativeImage;

        /**
         * Expects seven tab fields in this order: path, size, sha256, octal mode, kind, native
         * file name and owner.
         */
        Entry(String[] fields) throws IOException {
            if (fields.length != 7) throw new IOException("Invalid starter entry");
            path = fields[0];
            validatePath(path);
            sha256 = fields[2];
            nativeName = fields[5];
            owner = fields[6];
            try {
                bytes = Long.parseLong(fields[1]);
                // The mode is parsed in base 8, so "755" gives 493 (0755).
                mode = Integer.parseInt(fields[3], 8);
            } catch (NumberFormatException error) {
                throw new IOException("Invalid starter size/mode", error);
            }
            // Any kind other than "native" or "data" is rejected below.
            nativeImage = fields[4].equals("native");
            // A native entry's file name must be built from its own hash, so it names the one
            // library file whose contents it verifies. Data entries must carry "-". Sizes are
            // capped at 128 MiB and modes at 0777.
            if (bytes < 0 || bytes > 128L * 1024 * 1024 || mode < 0 || mode > 0777
                    || !sha256.matches("[a-f0-9]{64}") || !owner.matches("[a-z0-9-]+")
                    || (!nativeImage && !fields[4].equals("data"))
                    || (nativeImage && !nativeName.equals("libgermux-starter-" + sha256 + ".so"))
                    || (!nativeImage && !nativeName.equals("-")))
                throw new IOException("Invalid starter metadata");
        }
    }

    public final String revision;
    public final List<Entry> entries;
    public final long totalBytes;
    /**
     * These are the exact verified bytes; written back verbatim as the marker, they reread to the
     * same revision.
     */
    final byte[] encoded;

    private StarterIndex(byte[] data) throws IOException {
        encoded = data;
        String text = new String(data, StandardCharsets.UTF_8);
        int newline = text.indexOf('\n');
        // A stream cut off mid-line has no trailing newline and fails here.
        if (newline < 0 || !text.endsWith("\n")) throw new IOException("Truncated starter inventory");
        // The limit of -1 keeps trailing empty fields, so a header ending in an extra tab has five
        // fields and is rejected.
        String[] header = text.substring(0, newline).split("\t", -1);
        if (header.length != 4 || !header[0].equals("brivero-apk-starter-v1")
                || !header[1].matches("[a-f0-9]{64}")) throw new IOException("Unsupported starter inventory");
        revision = header[1];
        String body = text.substring(newline + 1);
        // The hash covers everything after the first newline, including the final newline, so a
        // change to any entry byte breaks the match.
        if (!hex(digest().digest(body.getBytes(StandardCharsets.UTF_8))).equals(revision))
            throw new IOException("Starter inventory hash mismatch");
        ArrayList<Entry> parsed = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        long total = 0;
        // split drops the trailing empty string left by the final newline. A header with an empty
        // body still yields one empty line, which Entry rejects as having fewer than seven fields.
        for (String line : body.split("\n")) {
            Entry entry = new Entry(line.split("\t", -1));
            if (!seen.add(entry.path)) throw new IOException("Duplicate starter path");
            parsed.add(entry);
            total += entry.bytes;
        }
        try {
            // The header's count and byte total must match the parsed entries. There are also caps
            // of 20,000 entries and 512 MiB in total.
            if (parsed.size() != Integer.parseInt(header[2]) || total != Long.parseLong(header[3])
                    || parsed.isEmpty() || parsed.size() > 20_000 || total > 512L * 1024 * 1024)
                throw new IOException("Starter inventory limits");
        } catch (NumberFormatException error) { throw new IOException("Invalid starter totals", error); }
        totalBytes = total;
        entries = Collections.unmodifiableList(parsed);
    }

    public static StarterIndex read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The size is checked before writing, so nothing past 8 MiB is buffered. A 64 KiB
            // chunk arriving at 8 MiB minus 10 bytes is rejected.
            if (out.size() + read > 8 * 1024 * 1024) throw new IOException("Starter inventory too large");
            out.write(buffer, 0, read);
        }
        return new StarterIndex(out.toByteArray());
    }

    /**
     * Rejects absolute paths, backslashes and control characters. The ".brivero-" prefix is
     * reserved, so no entry can overwrite the marker.
     */
    public static void validatePath(String path) throws IOException {
        if (path.isEmpty() || path.startsWith("/") || path.length() > 2048 || path.contains("\\")
                || path.startsWith(".brivero-")) throw new IOException("Unsafe starter path");
        // The limit of -1 keeps empty segments, so "a//b", "a/", "./a" and "a/../b" all fail.
        for (String part : path.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Unsafe starter path");
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // This rejects tab, newline and NUL, which could otherwise break the tab-separated
            // marker format.
            if (Character.isISOControl(c)) throw new IOException("Unsafe starter path");
        }
    }

    static MessageDigest digest() {
        // Java platforms must provide SHA-256, so a missing algorithm is treated as impossible.
        try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        for (byte value : data) {
            // The high nibble comes first. Masking with 0xff avoids sign extension: byte -89
            // (0xA7) becomes 167, 167 >>> 4 is 10, and the pair is "a7".
            result.append("0123456789abcdef".charAt((value & 0xff) >>> 4));
            result.append("0123456789abcdef".charAt(value & 0x0f));
        }
        return result.toString();
    }

    static java.nio.file.Path resolve(java.nio.file.Path root, String path) throws IOException {
        validatePath(path);
        // This is a second guard after validatePath: the normalized result must still start with
        // root, compared by path elements.
        java.nio.file.Path out = root.resolve(path).normalize();
        if (!out.startsWith(root)) throw new IOException("Starter path escapes root");
        return out;
    }
}
