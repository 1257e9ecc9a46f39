/*
 * Parses and checks a JSON manifest for an image split into independently zstd-compressed chunks,
 * each with an exact uncompressed offset, size and hashes. parse checks the format and compression
 * strings and filters each chunk url through relativePath. It then resolves the url against a base
 * URL and builds a Source through a caller-supplied factory. The constructor runs validateLayout,
 * so every instance has chunk indices 0..n-1 in order and ascending ranges that do not overlap and
 * fit inside imageSize. Every chunk also has a raw hash and a source. validateFor adds device
 * checks before writing, and identity hashes the layout into a resume key.
 */
package com.brivero.next.usbwriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Manifest and chunks for brivero-chunked-image-v1 embedded zstd. */
public final class ChunkedManifest {

    /** Supplies a fresh independent stream for one payload source. */
    public interface Source {
        /**
         * Must return a new stream on each call; the writer may open the same chunk more than once
         * in a single write.
         */
        InputStream open() throws IOException;
    }

    /** One independent zstd member and its exact uncompressed byte range. */
    public static final class Chunk {
        public final int index;
        public final long offset;
        public final long rawSize;
        public final String rawSha256;
        public final String compressedSha256;
        public final Source source;
        public final String label;

        public Chunk(
                int index,
                long offset,
                long rawSize,
                String rawSha256,
                String compressedSha256,
                Source source,
                String label
        ) {
            this.index = index;
            this.offset = offset;
            this.rawSize = rawSize;
            // Null hashes are stored as "", so callers can use isEmpty and equalsIgnoreCase
            // without null checks. validateLayout rejects an empty raw hash; an empty compressed
            // hash makes the writer skip its source check.
            this.rawSha256 = rawSha256 == null ? "" : rawSha256;
            this.compressedSha256 = compressedSha256 == null ? "" : compressedSha256;
            this.source = source;
            this.label = label;
        }
    }

    public static final String FORMAT = "brivero-chunked-image-v1";
    /**
     * Mixed into the identity hash and also placed in the returned string, so changing it changes
     * every identity.
     */
    private static final String IDENTITY_FORMAT = "brivero-usb-resume-v2";

    public final String imageName;
    public final long imageSize;
    public final Chunk[] chunks;

    public ChunkedManifest(String imageName, long imageSize, Chunk[] chunks) throws WriteFailure {
        this.imageName = imageName;
        this.imageSize = imageSize;
        // The clone is a shallow copy of the array, so later changes to the caller's array cannot
        // bypass validateLayout; the Chunk objects themselves are shared.
        this.chunks = chunks.clone();
        validateLayout();
    }

    public static ChunkedManifest parse(
            String manifest,
            URL baseUrl,
            Function<URL, Source> sourceFactory) throws WriteFailure {
        try {
            JSONObject root = new JSONObject(manifest);
            // A missing format reads as "", and that fails the comparison just as a wrong value
            // does.
            if (!FORMAT.equals(root.optString("format", ""))) {
                throw new WriteFailure("MANIFEST_INVALID", "format " + root.optString("format", ""));
            }
            if (!"zstd".equals(root.optString("compression", ""))) {
                throw new WriteFailure("MANIFEST_INVALID", "compression " + root.optString("compression", ""));
            }

            String name = root.optString("imageName", "chunked-image");
            // getLong, getInt and getJSONArray throw JSONException when a key is missing or has
            // the wrong type. The catch below turns that into MANIFEST_INVALID.
            long imageSize = root.getLong("imageSize");
            int count = root.getInt("chunkCount");
            JSONArray chunkList = root.getJSONArray("chunks");
            if (chunkList.length() != count) {
                throw new WriteFailure("MANIFEST_INVALID", "chunkCount " + count + " != " + chunkList.length());
            }

            Chunk[] chunks = new Chunk[chunkList.length()];
            for (int i = 0; i < chunkList.length(); ++i) {
                JSONObject item = chunkList.getJSONObject(i);
                // relativePath runs before resolution, so only plain segments are added below the
                // base URL's directory.
                URL url = new URL(baseUrl, relativePath(item.getString("url")));
                // index is taken from the JSON, not from i; validateLayout then requires the two
                // to be equal. The resolved URL string becomes the label used in errors and in
                // identity.
                chunks[i] = new Chunk(
                        item.getInt("index"),
                        item.getLong("offset"),
                        item.getLong("rawSize"),
                        item.optString("rawSha256", ""),
                        item.optString("compressedSha256", ""),
                        sourceFactory.apply(url),
                        url.toString());
            }
            return new ChunkedManifest(name, imageSize, chunks);
        } catch (JSONException | MalformedURLException invalid) {
            throw new WriteFailure("MANIFEST_INVALID", invalid.getMessage(), invalid);
        }
    }

    /**
     * Allows only plain relative segments such as "a/b.zst". Rejects a leading slash, any
     * backslash, "://", a colon before the first slash (a scheme, as in "https:a.zst"), "?" and
     * "#". Split with -1 keeps empty segments, so "a//b" and a trailing "/" fail too.
     */
    static String relativePath(String url) throws WriteFailure {
        if (url == null || url.isEmpty()) throw new WriteFailure("MANIFEST_INVALID", "empty chunk url");
        if (url.startsWith("/")
                || url.startsWith("\\")
                || url.contains("://")
                || url.split("/", 2)[0].indexOf(':') >= 0
                || url.indexOf('\\') >= 0
                || url.indexOf('?') >= 0
                || url.indexOf('#') >= 0) {
            throw new WriteFailure("MANIFEST_INVALID", "chunk url must be relative: " + url);
        }
        // For example, "a/./b" fails on ".", and "a/" fails on its trailing empty segment.
        for (String part : url.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new WriteFailure("MANIFEST_INVALID", "chunk path " + url);
            }
        }
        return url;
    }

    /**
     * nextFree is the end of the previous chunk. Gaps between chunks are allowed, overlaps are
     * not; after chunk 0 at offset 0 with size 4096, a chunk 1 at 4000 fails as overlapping.
     */
    private void validateLayout() throws WriteFailure {
        if (chunks.length == 0) throw new WriteFailure("MANIFEST_INVALID", "no chunks");
        if (imageSize <= 0) throw new WriteFailure("MANIFEST_INVALID", "imageSize " + imageSize);
        long nextFree = 0;
        for (int i = 0; i < chunks.length; ++i) {
            Chunk chunk = chunks[i];
            if (chunk == null || chunk.index != i) {
                throw new WriteFailure("MANIFEST_INVALID", "chunk index at " + i);
            }
            // The last test catches long overflow of offset + rawSize, which would wrap to a
            // negative sum.
            if (chunk.offset < 0 || chunk.rawSize <= 0 || chunk.offset + chunk.rawSize < chunk.offset) {
                throw new WriteFailure("MANIFEST_INVALID", "chunk " + i + " range");
            }
            if (chunk.offset < nextFree) {
                throw new WriteFailure("MANIFEST_INVALID", "chunk " + i + " overlaps");
            }
            if (chunk.rawSha256.isEmpty() || chunk.source == null) {
                throw new WriteFailure("MANIFEST_INVALID", "chunk " + i + " has no hash or source");
            }
            nextFree = chunk.offset + chunk.rawSize;
            if (nextFree > imageSize) {
                throw new WriteFailure("MANIFEST_INVALID", "chunk " + i + " beyond imageSize");
            }
        }
    }

    /** Checks this layout against the selected USB block capacity. */
    void validateFor(int blockSize, long totalBytes) throws WriteFailure {
        if (blockSize <= 0 || totalBytes <= 0) {
            throw new WriteFailure("USB_TRANSPORT", "capacity " + blockSize + "/" + totalBytes);
        }
        if (imageSize > totalBytes) {
            throw new WriteFailure("IMAGE_TOO_LARGE", imageSize + " > " + totalBytes);
        }
        for (Chunk chunk : chunks) {
            // Only offsets must be block-aligned. Sizes need not be, because the writer pads the
            // final block and hashes only rawSize bytes.
            if ((chunk.offset % blockSize) != 0) {
                throw new WriteFailure(
                        "MANIFEST_INVALID",
                        "chunk " + chunk.index + " offset not sector aligned");
            }
        }
    }

    /** Stable identity of the exactly verified source byte layout; it is NOT an image proof. */
    public String identity(String manifestUrl) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException cannot) {
            throw new IllegalStateException("SHA-256 unavailable", cannot);
        }
        // Fields are hashed in a fixed order, each with a length prefix, so "ab" then "c" hashes
        // differently from "a" then "bc".
        identityField(digest, IDENTITY_FORMAT);
        identityField(digest, FORMAT);
        identityField(digest, "zstd");
        identityField(digest, manifestUrl);
        identityField(digest, imageName);
        identityField(digest, Long.toString(imageSize));
        identityField(digest, Integer.toString(chunks.length));
        for (Chunk chunk : chunks) {
            identityField(digest, Integer.toString(chunk.index));
            identityField(digest, Long.toString(chunk.offset));
            identityField(digest, Long.toString(chunk.rawSize));
            // Hashes are lowercased, so a change of letter case in the manifest does not change
            // the identity.
            identityField(digest, chunk.rawSha256.toLowerCase(Locale.ROOT));
            identityField(digest, chunk.compressedSha256.toLowerCase(Locale.ROOT));
            identityField(digest, chunk.label);
        }
        // The result is manifestUrl, a newline, IDENTITY_FORMAT, a newline, and 64 hex digits.
        return manifestUrl + "\n" + IDENTITY_FORMAT + "\n" + ChunkedImageWriter.hex(digest.digest());
    }

    /**
     * Writes a 4-byte big-endian length and then the UTF-8 bytes. A null value writes length -1
     * with no body, so null and "" hash differently.
     */
    private static void identityField(MessageDigest digest, String value) {
        byte[] bytes = value == null
                ? new byte[0]
                : value.getBytes(StandardCharsets.UTF_8);
        int length = value == null ? -1 : bytes.length;
        for (int shift = 24; shift >= 0; shift -= 8) {
            digest.update((byte) (length >>> shift));
        }
        digest.update(bytes);
    }
}
