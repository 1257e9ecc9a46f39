/*
 * Cuts an image into chunkBytes pieces (the last may be shorter), stores each zstd-compressed as
 * chunks/NNNNN.zst and writes manifest.json with each chunk's index, offset, raw size, both
 * SHA-256 hex digests and relative URL; an empty image gives chunkCount 0.
 */
package com.brivero.next.host.usb;

import com.github.luben.zstd.Zstd;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Stand-in release tool: cuts an image into independent zstd chunks and writes the manifest that
 * ChunkedManifest reads (format brivero-chunked-image-v1): FOLDER/manifest.json and
 * FOLDER/chunks/NNNNN.zst.
 * Run alone: {@code java ... ChunkedImageTool IMAGE FOLDER [CHUNK_BYTES]} (default 1 MiB; a
 * multiple of the stick's block size).
 */
public final class ChunkedImageTool {
    private ChunkedImageTool() { }

    public static Path make(Path image, Path folder, int chunkBytes) throws IOException {
        Files.createDirectories(folder.resolve("chunks"));
        long size = Files.size(image);
        StringBuilder chunks = new StringBuilder();
        int index = 0;
        try (InputStream in = Files.newInputStream(image)) {
            for (long offset = 0; offset < size; offset += chunkBytes, index++) {
                byte[] raw = in.readNBytes((int) Math.min(chunkBytes, size - offset));
                byte[] packed = Zstd.compress(raw);
                String url = String.format("chunks/%05d.zst", index);
                Files.write(folder.resolve(url), packed);
                chunks.append(index == 0 ? "" : ",").append("\n    {\"index\":").append(index)
                        .append(",\"offset\":").append(offset).append(",\"rawSize\":").append(raw.length)
                        .append(",\"rawSha256\":\"").append(sha256(raw))
                        .append("\",\"compressedSha256\":\"").append(sha256(packed))
                        .append("\",\"url\":\"").append(url).append("\"}");
            }
        }
        String name = image.getFileName().toString().replace("\\", "\\\\").replace("\"", "\\\"");
        String manifest = "{\"format\":\"brivero-chunked-image-v1\",\"compression\":\"zstd\","
                + "\"imageName\":\"" + name + "\",\"imageSize\":" + size + ",\"chunkCount\":" + index
                + ",\"chunks\":[" + chunks + "\n]}\n";
        Path file = folder.resolve("manifest.json");
        Files.write(file, manifest.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(make(Path.of(args[0]), Path.of(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 1 << 20));
    }
}
