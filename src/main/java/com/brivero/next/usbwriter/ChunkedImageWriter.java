/*
 * Writes a chunked zstd image to a BlockDevice one chunk at a time and proves each chunk by
 * reading its byte range back and comparing SHA-256 hashes. write validates the manifest against
 * the device geometry and asks prepareResume for the first chunk to examine. For each chunk from
 * there it hashes the bytes already on the device; on a mismatch it calls writeChunk, syncs, and
 * hashes again, and that second read must match or the run fails. The cancel supplier is polled
 * between transfers and ends the run with a CANCELLED WriteFailure. Progress stays at 99 or below
 * until the final 100.
 */
package com.brivero.next.usbwriter;

import com.github.luben.zstd.ZstdInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Writes supplied chunks to their exact byte offsets and verifies every payload byte
 * returned from the USB device. Resume is an optimisation limited to the verified prefix.
 */
public final class ChunkedImageWriter {

    /**
     * resume must be true and completedChunk non-negative before prepareResume reads the device at
     * all; otherwise every chunk is examined from index 0.
     */
    public static final class Options {
        public final boolean resume;
        public final int completedChunk;

        public Options(boolean resume, int completedChunk) {
            this.resume = resume;
            this.completedChunk = completedChunk;
        }
    }

    /**
     * Callbacks run on the thread that calls write. stage receives 1-based chunk numbers
     * (chunk.index + 1), while chunkComplete receives the 0-based chunk.index.
     */
    public interface Listener {
        void stage(WriteStage stage, int chunk, int total);
        void progress(int percent);
        void chunkComplete(int chunkIndex);
    }

    /**
     * rewritten counts main-loop chunks that were written and then read back correctly; verified
     * counts main-loop chunks that already matched. Chunks checked or rewritten inside
     * prepareResume are counted in neither.
     */
    public static final class Report {
        public final int rewritten;
        public final int verified;

        Report(int rewritten, int verified) {
            this.rewritten = rewritten;
            this.verified = verified;
        }
    }

    /**
     * Caps each device read or write at 128 blocks, so every transfer buffer is 128 * blockSize
     * bytes, for example 65536 bytes with 512-byte blocks.
     */
    private static final int BLOCKS_PER_TRANSFER = 128;

    private ChunkedImageWriter() {
    }

    public static Report write(
            BlockDevice device,
            ChunkedManifest manifest,
            Options options,
            BooleanSupplier cancelled,
            Listener listener) throws IOException {
        int chunkCount = manifest.chunks.length;
        // Runs before any device I/O, so a misaligned offset or an image larger than the device
        // fails without touching the medium.
        manifest.validateFor(device.blockSize(), device.totalBytes());
        listener.stage(WriteStage.CHECKING_EXISTING, 0, chunkCount);
        listener.progress(0);
        int first = prepareResume(device, manifest, options, cancelled, listener);
        // processedRaw starts as the raw size of the skipped prefix, so progress resumes at the
        // right point; with first = 5 and chunks of 100 MiB each it starts at 500 MiB.
        long processedRaw = 0;
        for (int i = 0; i < first; i++) {
            processedRaw += manifest.chunks[i].rawSize;
        }

        int rewritten = 0;
        int verified = 0;
        for (int i = first; i < chunkCount; i++) {
            ChunkedManifest.Chunk chunk = manifest.chunks[i];
            checkCancelled(cancelled);

            listener.stage(WriteStage.VERIFYING_CHUNK, chunk.index + 1, chunkCount);
            // Every chunk is read before it is written, even on a blank device; a chunk that
            // already matches is only counted and never rewritten.
            String onDevice = readRawSha256(device, chunk, cancelled);
            if (onDevice.equalsIgnoreCase(chunk.rawSha256)) {
                ++verified;
            } else {
                listener.stage(WriteStage.WRITING_CHUNK, chunk.index + 1, chunkCount);
                // processedRaw holds the raw bytes of all earlier chunks and is used only for the
                // progress figure.
                writeChunk(device, chunk, processedRaw, manifest.imageSize, cancelled, listener);
                try {
                    device.sync();
                } catch (IOException ignored) {
                    // The read-back verification below decides the result.
                }

                listener.stage(WriteStage.VERIFYING_WRITTEN, chunk.index + 1, chunkCount);
                String written = readRawSha256(device, chunk, cancelled);
                if (!written.equalsIgnoreCase(chunk.rawSha256)) {
                    throw new WriteFailure(
                            "CHUNK_VERIFY_FAILED",
                            "chunk " + chunk.index + " expected "
                                    + shortHash(chunk.rawSha256)
                                    + " read back "
                                    + shortHash(written));
                }
                ++rewritten;
            }

            listener.chunkComplete(chunk.index);
            processedRaw += chunk.rawSize;
            // imageSize is positive by validateLayout, so the division is defined; with 300 of
            // 1000 bytes done this reports 30. The value is capped at 99 so that 100 is only sent
            // after DONE.
            listener.progress((int) Math.min(99L, 100L * processedRaw / manifest.imageSize));
        }
        // ALREADY_WRITTEN depends only on the main loop, so a chunk 0 rewritten during resume
        // still allows it.
        if (rewritten == 0) {
            listener.stage(WriteStage.ALREADY_WRITTEN, chunkCount, chunkCount);
        }
        listener.stage(WriteStage.DONE, chunkCount, chunkCount);
        listener.progress(100);
        return new Report(rewritten, verified);
    }

    /**
     * Returns the index where the main loop starts. completedChunk is clamped to the last index;
     * for example, 10 with 8 chunks gives a prefix of 7. A prefix below 2 returns 0, so the whole
     * image is examined.
     */
    private static int prepareResume(
            BlockDevice device,
            ChunkedManifest manifest,
            Options options,
            BooleanSupplier cancelled,
            Listener listener) throws IOException {
        if (options == null || !options.resume || options.completedChunk < 0) return 0;
        int confidentPrefix = Math.min(options.completedChunk, manifest.chunks.length - 1);
        if (confidentPrefix < 2) return 0;
        listener.stage(WriteStage.RESUMING, 0, manifest.chunks.length);
        // Chunk 0 is rewritten if it no longer matches.
        ChunkedManifest.Chunk sentinel = manifest.chunks[0];
        // Chunk 0 follows the same write, sync and read-back sequence as the main loop; a failed
        // sync is ignored because only the read-back decides.
        if (!readRawSha256(device, sentinel, cancelled).equalsIgnoreCase(sentinel.rawSha256)) {
            listener.stage(WriteStage.WRITING_CHUNK, 1, manifest.chunks.length);
            writeChunk(device, sentinel, 0, manifest.imageSize, cancelled, listener);
            try {
                device.sync();
            } catch (IOException ignored) { }
            if (!readRawSha256(device, sentinel, cancelled).equalsIgnoreCase(sentinel.rawSha256)) {
                throw new WriteFailure("CHUNK_VERIFY_FAILED", "chunk 0 after reconnect");
            }
        }
        // Reached whether chunk 0 matched at once or was rewritten.
        listener.chunkComplete(0);

        // Probe chunks 1 and 2 and the checkpoint with its predecessor; resume from the first later mismatch.
        int[] probes = {1, 2, confidentPrefix - 1, confidentPrefix};
        // By default resume starts just past the prefix. With 8 chunks and a prefix of 7 this is
        // 8, so the main loop does nothing.
        int first = Math.min(confidentPrefix + 1, manifest.chunks.length);
        // With a prefix of 5 the probes are 1, 2, 4 and 5, and a mismatch at 4 moves first back to
        // 4. Chunks 3 up to prefix - 2 are not hashed here. With a prefix of 2 the list repeats 1
        // and 2, so each of those is read twice.
        for (int probe : probes) {
            if (probe < 1 || probe > confidentPrefix || probe >= manifest.chunks.length) continue;
            ChunkedManifest.Chunk chunk = manifest.chunks[probe];
            listener.stage(WriteStage.VERIFYING_CHUNK, chunk.index + 1, manifest.chunks.length);
            if (readRawSha256(device, chunk, cancelled).equalsIgnoreCase(chunk.rawSha256)) {
                listener.chunkComplete(chunk.index);
            } else if (probe <= 2) {
                throw new WriteFailure("RESUME_MISMATCH", "chunk " + probe + " differs");
            } else {
                first = Math.min(first, probe);
            }
        }
        return first;
    }

    private static void writeChunk(
            BlockDevice device,
            ChunkedManifest.Chunk chunk,
            long processedBefore,
            long imageSize,
            BooleanSupplier cancelled,
            Listener listener) throws IOException {
        int blockSize = device.blockSize();
        // When a compressed hash is given, the source is opened twice: once to hash the compressed
        // bytes and once to decompress them. Source.open must therefore return a fresh stream on
        // each call.
        if (!chunk.compressedSha256.isEmpty()) {
            String source = sha256(chunk, cancelled);
            if (!source.equalsIgnoreCase(chunk.compressedSha256)) {
                throw new WriteFailure("CHUNK_SOURCE_MISMATCH", "chunk " + chunk.index + " compressed hash");
            }
        }

        MessageDigest raw = digest();
        long produced = 0;
        byte[] buffer = new byte[blockSize * BLOCKS_PER_TRANSFER];
        // The division is exact because validateFor has already rejected offsets that are not
        // block-aligned.
        long lba = chunk.offset / blockSize;
        int lastProgress = -1;
        try (DigestInputStream digesting = new DigestInputStream(
                new ZstdInputStream(open(chunk)), raw)) {
            while (true) {
                checkCancelled(cancelled);
                // readFully returns a short count only at end of stream, so every transfer except
                // the last is a full 128 blocks.
                int read = readFully(digesting, buffer);
                if (read <= 0) break;
                produced += read;
                // Checked before device.write, so an oversized stream fails before its extra bytes
                // reach the device.
                if (produced > chunk.rawSize) {
                    throw new WriteFailure("CHUNK_SOURCE_MISMATCH", "chunk " + chunk.index + " larger than rawSize");
                }
                // The last partial block is padded with zeros. For example, read = 1000 with
                // 512-byte blocks gives 2 blocks and 1024 bytes, and bytes 1000 to 1023 are
                // cleared.
                int blocks = (read + blockSize - 1) / blockSize;
                int transfer = blocks * blockSize;
                for (int i = read; i < transfer; ++i) buffer[i] = 0;
                device.write(lba, blocks, buffer, transfer);
                lba += blocks;
                int progress = (int) Math.min(99L, (processedBefore + produced) * 100L / imageSize);
                // The listener is called only when the whole-percent value changes, not on every
                // transfer.
                if (progress != lastProgress) {
                    listener.progress(progress);
                    lastProgress = progress;
                }
            }
        }
        // A stream that ends short of rawSize fails here. The data already written stays on the
        // device.
        if (produced != chunk.rawSize) {
            throw new WriteFailure("CHUNK_SOURCE_MISMATCH", "chunk " + chunk.index + " raw size " + produced);
        }
        // The digest covers the decompressed stream as written. A wrong source is reported as
        // CHUNK_SOURCE_MISMATCH here, before the caller's read-back could report
        // CHUNK_VERIFY_FAILED.
        String actual = hex(raw.digest());
        if (!actual.equalsIgnoreCase(chunk.rawSha256)) {
            throw new WriteFailure("CHUNK_SOURCE_MISMATCH", "chunk " + chunk.index + " raw hash");
        }
    }

    /**
     * Reads whole blocks but hashes exactly rawSize bytes. With rawSize 1000 and 512-byte blocks
     * it reads 2 blocks (1024 bytes) and hashes the first 1000.
     */
    private static String readRawSha256(
            BlockDevice device, ChunkedManifest.Chunk chunk, BooleanSupplier cancelled) throws IOException {
        int blockSize = device.blockSize();
        MessageDigest digest = digest();
        byte[] buffer = new byte[blockSize * BLOCKS_PER_TRANSFER];
        long remaining = chunk.rawSize;
        long lba = chunk.offset / blockSize;
        while (remaining > 0) {
            checkCancelled(cancelled);
            // Takes the remaining bytes rounded up to whole blocks, capped at BLOCKS_PER_TRANSFER.
            int blocks = (int) Math.min(BLOCKS_PER_TRANSFER, (remaining + blockSize - 1) / blockSize);
            int bytes = blocks * blockSize;
            device.read(lba, blocks, buffer, bytes);
            int use = (int) Math.min(remaining, bytes);
            digest.update(buffer, 0, use);
            remaining -= use;
            lba += blocks;
        }
        return hex(digest.digest());
    }

    /**
     * A null stream becomes a NETWORK failure naming the chunk label. A WriteFailure passes
     * through unchanged, and any other IOException is converted by WriteFailure.wrap.
     */
    private static InputStream open(ChunkedManifest.Chunk chunk) throws IOException {
        try {
            InputStream stream = chunk.source.open();
            if (stream == null) {
                throw new WriteFailure("NETWORK", "no stream for " + chunk.label);
            }
            return stream;
        } catch (WriteFailure failure) {
            throw failure;
        } catch (IOException failure) {
            throw WriteFailure.wrap(failure);
        }
    }

    /**
     * Hashes the compressed bytes exactly as the source delivers them, using a fixed 256 KiB
     * buffer. Cancellation is checked after each read.
     */
    private static String sha256(ChunkedManifest.Chunk chunk, BooleanSupplier cancelled) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[256 * 1024];
        try (InputStream stream = open(chunk)) {
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                checkCancelled(cancelled);
                digest.update(buffer, 0, read);
            }
        } catch (WriteFailure failure) {
            throw failure;
        } catch (IOException failure) {
            throw WriteFailure.wrap(failure);
        }
        return hex(digest.digest());
    }

    /** Fills the buffer unless the stream ends first; returns the number of bytes read. */
    private static int readFully(InputStream stream, byte[] buffer) throws IOException {
        // Loops because InputStream.read may return fewer bytes than asked for. Only end of stream
        // (-1) stops short of a full buffer.
        int count = 0;
        while (count < buffer.length) {
            int read;
            try {
                read = stream.read(buffer, count, buffer.length - count);
            } catch (WriteFailure failure) {
                throw failure;
            } catch (IOException failure) {
                throw WriteFailure.wrap(failure);
            }
            if (read < 0) break;
            count += read;
        }
        return count;
    }

    /**
     * A null supplier means the run can never be cancelled.
     */
    private static void checkCancelled(BooleanSupplier cancelled) throws WriteFailure {
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new WriteFailure("CANCELLED", "cancelled");
        }
    }

    /**
     * A missing SHA-256 provider is reported as an INTERNAL WriteFailure rather than a checked
     * security exception.
     */
    private static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException cannot) {
            throw new WriteFailure("INTERNAL", "SHA-256", cannot);
        }
    }

    /**
     * Gives two lowercase digits per byte; masking with 0xff keeps negative bytes unsigned, so -1
     * becomes "ff". ChunkedManifest.identity uses this too.
     */
    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Error messages show only the first 12 characters of a hash. A null or shorter value shows as
     * "(none)".
     */
    private static String shortHash(String value) {
        return value == null || value.length() < 12 ? "(none)" : value.substring(0, 12);
    }
}
