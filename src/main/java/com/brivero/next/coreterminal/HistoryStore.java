/*
 * Keeps terminal scrollback rows on disk as a chain of segments. Each segment pairs a data file of
 * length-and-CRC32-prefixed records with an index file of 8-byte record offsets, and a TreeMap
 * holds the segments keyed by the first row identifier each one stores. Rows get consecutive
 * identifiers. Append stages each record and its offset in memory until flush writes them at the
 * tail of the current segment, and the oldest segments are dropped once the byte estimate passes
 * the limit. Reads find a row's segment by identifier, then read offsets and decode records,
 * reusing rows from an earlier Window where possible. The epoch rises on pop and clear so stale
 * windows and export ranges can be detected. The constructor first recovers the directory, and
 * each public method of the store is synchronized on the instance.
 */
package com.brivero.next.coreterminal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * After close, append, pop and clear throw IllegalStateException, and flushDue does nothing.
 */
public final class HistoryStore implements AutoCloseable {
    /**
     * The constructor rejects any limit below MIN_MAX_BYTES, which is 16 MiB.
     */
    public static final long DEFAULT_MAX_BYTES = 256L * 1024L * 1024L;
    public static final long MIN_MAX_BYTES = 16L * 1024L * 1024L;
    /**
     * These cap one read call at 4096 rows and at 262144 cells in total, so 64 rows of 4096
     * columns pass but 65 rows do not.
     */
    public static final int MAX_WINDOW_ROWS = 4096;
    public static final int MAX_WINDOW_CELLS = 256 * 1024;

    /**
     * Append starts a new segment once the current one holds 8192 rows or its data file, header
     * included, reaches 1 MiB. A segment's data can therefore exceed 1 MiB by at most one record.
     */
    static final int BLOCK_ROWS = 8192;
    static final int BLOCK_BYTES = 1024 * 1024;
    /**
     * Once this many record bytes are buffered, append writes them to the files without forcing
     * them to disk.
     */
    static final int BUFFER_BYTES = 128 * 1024;
    /**
     * Both segment files begin with a 24-byte header holding the magic value, the segment's first
     * row identifier and a zero long.
     */
    static final int HEADER = 24;
    /**
     * These are written to and checked against the first header long of data files and index files
     * respectively.
     */
    static final long LOG_MAGIC = 5140938467228201009L;
    static final long INDEX_MAGIC = 5140938454159863857L;

    /**
     * flushDue forces a synchronous flush once 450 ms have passed since the last one.
     */
    private static final long SYNC_INTERVAL_NS = 450_000_000L;

    private final File directory;
    /**
     * When the byte estimate exceeds this, append and recovery drop the oldest segments.
     */
    private final long limit;
    /**
     * Segments are ordered by first row identifier. Identifiers are contiguous, so each key equals
     * the previous key plus that segment's row count; recovery checks this and the floorEntry
     * lookups rely on it.
     */
    private final TreeMap<Long, Block> blocks =
            new TreeMap<Long, Block>();
    /**
     * Records whose bytes have not been written yet. They always belong to the tail of current,
     * and current's counters already include them.
     */
    private final ByteArrayOutputStream pendingLog =
            new ByteArrayOutputStream();
    /**
     * Index offsets matching pendingLog record for record, staged the same way.
     */
    private final ByteArrayOutputStream pendingIndex =
            new ByteArrayOutputStream();
    /**
     * Open handles for the current segment's files, used by flush. They are null before the first
     * segment exists, after clear and after close.
     */
    private RandomAccessFile log;
    private RandomAccessFile index;
    private Block current;
    /**
     * The identifier the next appended row receives, which is also the exclusive end of the stored
     * range.
     */
    private long end;
    /**
     * Estimated disk use: 48 header bytes per segment plus, for each row, its payload, its 8-byte
     * record prefix and its 8-byte index entry.
     */
    private long bytes;
    /**
     * Raised by pop and clear but not by append or trimming. While it is unchanged, every
     * identifier still in range keeps the same content.
     */
    private long epoch;
    private long lastSync = System.nanoTime();
    /**
     * Set by close; it blocks further writes and periodic flushes.
     */
    private boolean finished;
    /**
     * Private token stamped into each Window, so read reuses only windows this instance produced.
     */
    private final Object cacheIdentity = new Object();

    /**
     * Rejects a directory that neither contains the exact format marker nor is empty, so unrelated
     * files are never read as history.
     */
    public HistoryStore(File directory, long maxBytes) throws IOException {
        if (maxBytes < MIN_MAX_BYTES) {
            throw new IllegalArgumentException("history limit below 16 MiB");
        }
        this.directory = directory;
        limit = maxBytes;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create history directory");
        }
        File format = new File(directory, "format");
        String marker = "brivero-history-v1\n";
        if (format.exists()) {
            if (format.length() != marker.length() ||
                    !marker.equals(new String(Files.readAllBytes(
                            format.toPath()), StandardCharsets.US_ASCII))) {
                throw new IOException("unsupported history format");
            }
        } else {
            // A missing marker is written only into an empty directory; a null listing counts as
            // not empty.
            String[] existing = directory.list();
            if (existing == null || existing.length != 0) {
                throw new IOException("unrecognized history directory");
            }
            Files.write(format.toPath(),
                    marker.getBytes(StandardCharsets.US_ASCII));
        }
        // If recovery fails, any handles it opened are closed and a close failure is attached to
        // the original error as suppressed.
        try {
            recover();
        } catch (IOException error) {
            try {
                closeFiles();
            } catch (IOException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            throw error;
        }
    }

    /**
     * When no segment exists, first equals end, so first is never above end and an empty store
     * reports an empty range.
     */
    public synchronized Bounds bounds() {
        return new Bounds(
                blocks.isEmpty() ? end : blocks.firstKey(),
                end,
                epoch,
                bytes);
    }

    /**
     * Encodes the row, stages its record and offset in the pending buffers and advances the
     * counters. Nothing reaches disk until a buffer fills, a segment rolls over, the limit is
     * exceeded or flush is called.
     */
    public synchronized void append(VTermCells line) throws IOException {
        writable();
        // This is checked before any state changes, so end cannot overflow past the largest long.
        if (end == Long.MAX_VALUE) {
            throw new IOException("history row identifier exhausted");
        }
        byte[] payload = HistoryCodec.encode(line);
        // Oversized rows are rejected before any counter or buffer changes.
        if (payload.length > HistoryCodec.MAX_RECORD_BYTES) {
            throw new IOException("history record too large");
        }
        // On rollover, pending bytes are flushed synchronously into the old segment first, because
        // flush positions them relative to current. The new segment is named after end.
        if (current == null || current.rows >= BLOCK_ROWS ||
                current.dataBytes >= BLOCK_BYTES) {
            flush(true);
            closeFiles();
            createBlock();
        }
        DataOutputStream out =
                new DataOutputStream(pendingLog);
        DataOutputStream offsets =
                new DataOutputStream(pendingIndex);
        // The offset is the record's position in the data file, header included, taken before
        // dataBytes advances; the first record of a segment sits at 24.
        offsets.writeLong(current.dataBytes);
        CRC32 checksum = new CRC32();
        checksum.update(payload);
        // Record layout is a 4-byte payload length, the 4 low bytes of the CRC32, then the
        // payload.
        out.writeInt(payload.length);
        out.writeInt((int) checksum.getValue());
        out.write(payload);
        current.rows++;
        // For example, a 100-byte payload adds 108 to dataBytes (the 8-byte prefix plus the
        // payload) and 116 to bytes (adding its 8-byte index entry).
        current.dataBytes += payload.length + 8L;
        bytes += payload.length + 16L;
        end++;
        if (pendingLog.size() >= BUFFER_BYTES) {
            flush(false);
        }
        // Trimming follows a synchronous flush and never removes the current segment, so a store
        // with one segment can stay above the limit.
        if (bytes > limit) {
            flush(true);
            trim();
        }
    }

    /**
     * Removes the newest row and returns it fitted to columns, or returns null when the store
     * holds no rows.
     */
    public synchronized VTermCells pop(int columns) throws IOException {
        writable();
        if (blocks.isEmpty() || end == blocks.firstKey()) {
            return null;
        }
        // Pending records must be on disk before the tail is read and truncated through separate
        // handles.
        flush(true);
        Block block = blocks.lastEntry().getValue();
        // A segment created by rollover may hold no rows. It is deleted along with its 48 counted
        // header bytes, and the previous segment becomes the target.
        if (block.rows == 0) {
            closeFiles();
            discard(block);
            blocks.remove(block.first);
            bytes -= 2L * HEADER;
            block = blocks.lastEntry().getValue();
        }
        try (RandomAccessFile dataFile =
                     new RandomAccessFile(dataFile(block), "rw");
             RandomAccessFile indexFile =
                     new RandomAccessFile(indexFile(block), "rw")) {
            long offset;
            // Reads the offset of the segment's last row and decodes that record before truncating
            // anything, so a failed decode leaves both files intact.
            indexFile.seek(HEADER + (block.rows - 1) * 8L);
            offset = readLong(indexFile);
            VTermCells line = readRecord(dataFile, offset);
            // The index is shrunk and synced before the data file. If the process stops in
            // between, recovery of this newest segment cuts the data back to the end of the last
            // indexed record.
            indexFile.setLength(HEADER + (block.rows - 1) * 8L);
            indexFile.getFD().sync();
            dataFile.setLength(offset);
            // Subtracts the record's bytes (dataBytes minus offset) plus its 8-byte index entry,
            // mirroring what append added.
            bytes -= block.dataBytes - offset + 8L;
            block.dataBytes = offset;
            block.rows--;
            end--;
            // The freed identifier will be given to the next appended row with different content,
            // so older windows must stop matching.
            epoch++;
            // Handles are reopened on this segment so later appends and flushes continue at its
            // new tail.
            closeFiles();
            current = block;
            openFiles();
            return HistoryCodec.fit(line, columns);
        }
    }

    /**
     * Removes every row and restarts identifiers at zero. The marker is written and the directory
     * synced before anything is deleted, and pending unwritten records are discarded rather than
     * flushed.
     */
    public synchronized void clear() throws IOException {
        writable();
        // The reset marker lets recovery finish an interrupted clear.
        try (RandomAccessFile marker =
                     new RandomAccessFile(new File(directory, "reset"), "rw")) {
            marker.writeByte(1);
            marker.getFD().sync();
        }
        syncDirectory();
        closeFiles();
        pendingLog.reset();
        pendingIndex.reset();
        current = null;
        blocks.clear();
        end = 0L;
        bytes = 0L;
        epoch++;
        finishReset();
    }

    /**
     * Deletes every segment file, including leftover discard names, syncs, and only then removes
     * the reset marker, so the marker outlives the deletions it guards. The format file does not
     * match the pattern and is kept.
     */
    private void finishReset() throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("cannot list history for reset");
        }
        for (File file : files) {
            if (file.getName().matches("[0-9]{20}\\.(log|idx|discard)")) {
                Files.deleteIfExists(file.toPath());
            }
        }
        syncDirectory();
        Files.deleteIfExists(new File(directory, "reset").toPath());
        syncDirectory();
    }

    /**
     * Forces the directory's own entries to disk, so file creations, renames and deletions become
     * durable.
     */
    private void syncDirectory() throws IOException {
        try (FileChannel channel = FileChannel.open(
                directory.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    /**
     * Passes no cached window, so every row is decoded from disk.
     */
    public synchronized Window read(long first, int count, int columns)
            throws IOException {
        return read(first, count, columns, null);
    }

    /**
     * Returns up to count rows from first, clamped to the stored range and fitted to columns,
     * reusing rows from previous when it matches. For example, with first 100 and end 500,
     * read(50, 10, 80) yields rows 100 to 109, and read(495, 10, 80) yields only 495 to 499.
     */
    public synchronized Window read(long first, int count, int columns,
            Window previous) throws IOException {
        if (columns < 1 || columns > 4096 ||
                count < 0 || count > MAX_WINDOW_ROWS ||
                (long) count * columns > MAX_WINDOW_CELLS) {
            throw new IllegalArgumentException("history window budget");
        }
        // Pending records are written without syncing so the separate read handles opened below
        // see them.
        flush(false);
        long firstAvailable = bounds().first;
        long clampedFirst = Math.max(firstAvailable, Math.min(end, first));
        int needed = (int) Math.min(count, end - clampedFirst);
        Window source = previous;
        // A window from another instance, an older epoch or a different width may hold content
        // that no longer matches these identifiers.
        if (source != null && (source.owner != cacheIdentity ||
                source.epoch != epoch || source.columns != columns)) {
            source = null;
        }
        ArrayList<VTermCells> rows =
                new ArrayList<VTermCells>(needed);
        long id = clampedFirst;
        while (rows.size() < needed) {
            VTermCells reused = source == null ? null : source.line(id);
            if (reused != null) {
                rows.add(reused);
                id++;
                continue;
            }
            // floorEntry returns the segment with the largest first identifier not above id, and
            // id must also fall before that segment's end.
            Map.Entry<Long, Block> entry = blocks.floorEntry(id);
            if (entry == null || id >= entry.getKey() + entry.getValue().rows) {
                throw new IOException("history index gap");
            }
            Block block = entry.getValue();
            try (RandomAccessFile data =
                         new RandomAccessFile(dataFile(block), "r");
                 RandomAccessFile indexes =
                         new RandomAccessFile(indexFile(block), "r")) {
                indexes.seek(HEADER + (id - block.first) * 8L);
                // Each batch runs to the request's end or the segment's end, whichever is nearer.
                // It also stops where a reusable window begins, so those rows are not decoded
                // again.
                int wanted = (int) Math.min(needed - rows.size(),
                        block.first + block.rows - id);
                if (source != null && id < source.first) {
                    wanted = (int) Math.min(wanted, source.first - id);
                }
                // When another row follows in the segment, one extra offset is read because it
                // marks where the last wanted record ends. Otherwise the segment's logical data
                // length is the end.
                boolean nextVisible = id + wanted <
                        block.first + block.rows;
                byte[] indexBytes =
                        new byte[(wanted + (nextVisible ? 1 : 0)) * 8];
                indexes.readFully(indexBytes);
                java.nio.ByteBuffer offsets =
                        java.nio.ByteBuffer.wrap(indexBytes);
                long chunkStart = offsets.getLong(0);
                long chunkEnd = nextVisible ?
                        offsets.getLong(wanted * 8) : block.dataBytes;
                // Offsets come from disk and are bounded before the buffer is sized; the largest
                // chunk accepted is a full segment of BLOCK_BYTES plus one maximal record.
                if (chunkStart < HEADER || chunkEnd < chunkStart ||
                        chunkEnd > data.length() ||
                        chunkEnd - chunkStart > BLOCK_BYTES +
                                8L + HistoryCodec.MAX_RECORD_BYTES) {
                    throw new IOException("history page offsets");
                }
                // The whole run of records is fetched with one read, then split at consecutive
                // offsets.
                byte[] chunk = new byte[(int) (chunkEnd - chunkStart)];
                data.seek(chunkStart);
                data.readFully(chunk);
                for (int index = 0; index < wanted; index++) {
                    long recordOffset = offsets.getLong(index * 8);
                    long recordEnd = index + 1 < wanted ?
                            offsets.getLong((index + 1) * 8) : chunkEnd;
                    // Each record must lie inside the chunk and span at least its 8-byte prefix.
                    if (recordOffset < chunkStart || recordEnd < recordOffset ||
                            recordEnd > chunkEnd ||
                            recordEnd - recordOffset < 8L) {
                        throw new IOException("history row offsets");
                    }
                    VTermCells cells = decodeRecord(chunk,
                            (int) (recordOffset - chunkStart),
                            (int) (recordEnd - recordOffset));
                    rows.add(HistoryCodec.fit(cells, columns));
                    id++;
                }
            }
        }
        // The returned window carries this store's identity, the clamped start and the current
        // epoch, so the next call can reuse it.
        return new Window(cacheIdentity, clampedFirst, epoch, columns,
                rows.toArray(new VTermCells[0]));
    }

    /**
     * Does a synchronous flush only while the store is open and at least 450 ms have passed since
     * the last synchronous flush.
     */
    public synchronized void flushDue() throws IOException {
        if (!finished && System.nanoTime() - lastSync >= SYNC_INTERVAL_NS) {
            flush(true);
        }
    }

    /**
     * Reads 1 to 32 rows exactly as stored, without fitting to a width, after confirming the range
     * is unchanged. A failed check throws HistoryExport.Failure instead of returning different
     * rows.
     */
    synchronized VTermCells[] readOriginal(long first, int count,
            long expectedEpoch) throws IOException {
        if (count < 1 || count > 32) {
            throw new IllegalArgumentException("export chunk");
        }
        validateOriginal(first, first + count, expectedEpoch);
        flush(false);
        VTermCells[] rows = new VTermCells[count];
        int produced = 0;
        while (produced < count) {
            long id = first + produced;
            Map.Entry<Long, Block> entry = blocks.floorEntry(id);
            if (entry == null || id >= entry.getKey() + entry.getValue().rows) {
                throw new IOException("history index gap");
            }
            Block block = entry.getValue();
            try (RandomAccessFile data =
                         new RandomAccessFile(dataFile(block), "r");
                 RandomAccessFile indexes =
                         new RandomAccessFile(indexFile(block), "r")) {
                indexes.seek(HEADER + (id - block.first) * 8L);
                int wanted = (int) Math.min(count - produced,
                        block.first + block.rows - id);
                for (int index = 0; index < wanted; index++) {
                    // Offsets are read in sequence, since each readLong advances the index
                    // position by 8.
                    rows[produced++] = readRecord(data, readLong(indexes));
                }
            }
        }
        return rows;
    }

    /**
     * The range from first to limit stays valid only if the epoch matches, no row in it was
     * trimmed and none lies past end. The parameter limit shadows the byte-limit field here.
     */
    synchronized void validateOriginal(long first, long limit,
            long expectedEpoch) throws HistoryExport.Failure {
        if (epoch != expectedEpoch || first < bounds().first ||
                limit > end || limit < first) {
            throw new HistoryExport.Failure("SOURCE_CHANGED", 1);
        }
    }

    /**
     * Writes pending bytes through the current segment's handles. When synchronous is true it also
     * forces both files to disk and restarts the flushDue timer.
     */
    public synchronized void flush(boolean synchronous) throws IOException {
        if (current == null || log == null) {
            return;
        }
        if (pendingLog.size() != 0) {
            // The counters already include the pending bytes, so writing starts that far before
            // the tail. With dataBytes 1000 and 300 pending bytes the write starts at 700, and the
            // index is positioned the same way from the row count.
            log.seek(current.dataBytes - pendingLog.size());
            log.write(pendingLog.toByteArray());
            // When synchronous, the record bytes are forced before the index entries pointing at
            // them are written.
            if (synchronous) {
                log.getFD().sync();
            }
            index.seek(HEADER + current.rows * 8L - pendingIndex.size());
            index.write(pendingIndex.toByteArray());
            pendingLog.reset();
            pendingIndex.reset();
        }
        if (synchronous) {
            log.getFD().sync();
            index.getFD().sync();
            lastSync = System.nanoTime();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (finished) {
            return;
        }
        try {
            flush(true);
        } finally {
            finished = true;
            closeFiles();
        }
    }

    /**
     * Starts a segment at identifier end and makes it current, writing both headers and counting
     * their 48 bytes. The caller must already have flushed and closed the previous handles.
     */
    private void createBlock() throws IOException {
        current = new Block(end, 0, HEADER);
        log = new RandomAccessFile(dataFile(current), "rw");
        index = new RandomAccessFile(indexFile(current), "rw");
        writeHeader(log, LOG_MAGIC, end);
        writeHeader(index, INDEX_MAGIC, end);
        blocks.put(end, current);
        bytes += 2L * HEADER;
    }

    /**
     * Reopens handles on current's existing files without changing their contents.
     */
    private void openFiles() throws IOException {
        log = new RandomAccessFile(dataFile(current), "rw");
        index = new RandomAccessFile(indexFile(current), "rw");
    }

    /**
     * Nested finally blocks null both fields and still close the index when closing the data file
     * throws.
     */
    private void closeFiles() throws IOException {
        try {
            if (log != null) {
                log.close();
            }
        } finally {
            log = null;
            try {
                if (index != null) {
                    index.close();
                }
            } finally {
                index = null;
            }
        }
    }

    /**
     * Deletes the oldest segments while over the limit but always keeps one, so the current
     * segment survives. Each removal subtracts both files' sizes, headers included.
     */
    private void trim() throws IOException {
        while (bytes > limit && blocks.size() > 1) {
            Block block = blocks.firstEntry().getValue();
            discard(block);
            blocks.remove(block.first);
            bytes -= HEADER + block.dataBytes + block.rows * 8L;
        }
    }

    /**
     * Recovery deletes the data and index files for any .discard name, so a stop after the rename
     * still completes the removal. REPLACE_EXISTING overwrites a leftover marker with the same
     * name.
     */
    private void discard(Block block) throws IOException {
        // Renaming the index first marks the segment as discarded for recovery.
        File discarded = new File(directory,
                name(block.first) + ".discard");
        Files.move(indexFile(block).toPath(), discarded.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(dataFile(block).toPath());
        Files.deleteIfExists(discarded.toPath());
    }

    /**
     * Rebuilds the segment map from the directory. It completes an interrupted clear and
     * interrupted discards, then validates each data file in identifier order and sums its rows
     * and bytes.
     */
    private void recover() throws IOException {
        if (new File(directory, "reset").exists()) {
            finishReset();
        }
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("cannot list history");
        }
        for (File file : files) {
            if (file.getName().matches("[0-9]{20}\\.discard")) {
                String base = file.getName().substring(0, 20);
                Files.deleteIfExists(new File(directory, base + ".log")
                        .toPath());
                Files.deleteIfExists(new File(directory, base + ".idx")
                        .toPath());
                Files.delete(file.toPath());
            }
        }
        files = directory.listFiles();
        if (files == null) {
            throw new IOException("cannot list history");
        }
        TreeMap<Long, File> logs = new TreeMap<Long, File>();
        // Names are 20 digits, so a value above the largest long fails to parse and is reported as
        // an I/O error.
        for (File file : files) {
            if (file.getName().matches("[0-9]{20}\\.log")) {
                try {
                    logs.put(Long.parseLong(
                            file.getName().substring(0, 20)), file);
                } catch (NumberFormatException error) {
                    throw new IOException("history segment identifier", error);
                }
            }
        }
        // An index whose data file is gone is treated as damage rather than as a discard in
        // progress.
        for (File file : files) {
            if (file.getName().matches("[0-9]{20}\\.idx")) {
                File backing = new File(directory,
                        file.getName().substring(0, 20) + ".log");
                if (!backing.isFile()) {
                    throw new IOException("missing history segment");
                }
            }
        }
        for (Map.Entry<Long, File> entry : logs.entrySet()) {
            long first = entry.getKey();
            Block block = new Block(first, 0, HEADER);
            boolean latest = first == logs.lastKey();
            // A newest data file with no index and at most a header is what a stop during
            // createBlock leaves behind. It is deleted as if the segment was never created.
            if (!indexFile(block).exists() && latest &&
                    entry.getValue().length() <= HEADER) {
                Files.delete(entry.getValue().toPath());
                continue;
            }
            if (!indexFile(block).isFile()) {
                throw new IOException("missing history index");
            }
            try (RandomAccessFile data =
                         new RandomAccessFile(entry.getValue(), "rw");
                 RandomAccessFile indexes =
                         new RandomAccessFile(indexFile(block), "rw")) {
                // Newest-segment files that never received their full headers get fresh ones, so
                // the checks below pass.
                if (latest) {
                    if (data.length() <= HEADER &&
                            indexes.length() < HEADER) {
                        writeHeader(data, LOG_MAGIC, first);
                        writeHeader(indexes, INDEX_MAGIC, first);
                    }
                }
                checkHeader(data, LOG_MAGIC, first);
                checkHeader(indexes, INDEX_MAGIC, first);
                // The row count comes from the index length. In the newest segment a partly
                // written trailing offset is dropped by integer division, while older segments
                // must divide evenly.
                long rows = (indexes.length() - HEADER) / 8;
                if (rows > BLOCK_ROWS || (!latest &&
                        (indexes.length() - HEADER) % 8 != 0)) {
                    throw new IOException("history index length");
                }
                // Drop partially written records at the tail of the newest segment.
                long logicalEnd = HEADER;
                // Walks back from the last indexed row until a record decodes fully. Only
                // EOFException, from a record cut short, drops a row, and only in the newest
                // segment; any other error aborts recovery.
                while (rows > 0) {
                    indexes.seek(HEADER + (rows - 1) * 8L);
                    long offset = readLong(indexes);
                    try {
                        readRecord(data, offset);
                        // The position just after the surviving last record becomes the logical
                        // end.
                        logicalEnd = data.getFilePointer();
                        break;
                    } catch (EOFException error) {
                        if (!latest) {
                            throw error;
                        }
                        rows--;
                    }
                }
                // Each segment must start exactly where the previous one ended.
                if (!blocks.isEmpty() && first != end) {
                    throw new IOException("history segment gap");
                }
                if (first > Long.MAX_VALUE - rows) {
                    throw new IOException("history row overflow");
                }
                // The newest segment is truncated to its surviving rows. Older segments must have
                // no bytes after their last record.
                if (latest) {
                    indexes.setLength(HEADER + rows * 8L);
                    data.setLength(logicalEnd);
                } else if (logicalEnd != data.length()) {
                    throw new IOException("history segment tail");
                }
                block.rows = (int) rows;
                block.dataBytes = logicalEnd;
                blocks.put(first, block);
                end = first + rows;
                bytes += HEADER + logicalEnd + rows * 8L;
            }
        }
        // The newest segment becomes current and is reopened for appending, then trimmed, since
        // the files found may exceed this constructor's limit.
        if (!blocks.isEmpty()) {
            current = blocks.lastEntry().getValue();
            openFiles();
            trim();
        }
    }

    /**
     * Reads and verifies one record at offset, leaving the file pointer just past its payload. A
     * prefix or payload reaching past the file end raises EOFException, which recovery treats as a
     * torn tail; any other inconsistency raises plain IOException.
     */
    private static VTermCells readRecord(RandomAccessFile data, long offset)
            throws IOException {
        if (offset < HEADER) {
            throw new IOException("history offset before header");
        }
        if (offset > data.length() - 8) {
            throw new EOFException("partial history record");
        }
        data.seek(offset);
        byte[] prefix = new byte[8];
        data.readFully(prefix);
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(prefix);
        int size = buffer.getInt();
        int expected = buffer.getInt();
        // Payloads shorter than 2 bytes or above the codec limit are treated as corrupt.
        if (size < 2 || size > HistoryCodec.MAX_RECORD_BYTES) {
            throw new IOException("history record length");
        }
        if (size > data.length() - data.getFilePointer()) {
            throw new EOFException("partial history payload");
        }
        byte[] body = new byte[size];
        data.readFully(body);
        CRC32 checksum = new CRC32();
        checksum.update(body);
        if ((int) checksum.getValue() != expected) {
            throw new IOException("history CRC mismatch");
        }
        return HistoryCodec.decode(body);
    }

    /**
     * Decodes a record already held in memory. Unlike readRecord, it also requires the prefix
     * length to equal the gap to the next offset, which catches an index entry pointing into the
     * middle of a record.
     */
    private static VTermCells decodeRecord(byte[] chunk, int position,
            int length) throws IOException {
        java.nio.ByteBuffer prefix =
                java.nio.ByteBuffer.wrap(chunk, position, 8);
        int size = prefix.getInt();
        int expected = prefix.getInt();
        if (size < 2 || size > HistoryCodec.MAX_RECORD_BYTES ||
                size != length - 8) {
            throw new IOException("history indexed record length");
        }
        CRC32 checksum = new CRC32();
        checksum.update(chunk, position + 8, size);
        if ((int) checksum.getValue() != expected) {
            throw new IOException("history CRC mismatch");
        }
        return HistoryCodec.decode(chunk, position + 8, size);
    }

    /**
     * Overwrites the first 24 bytes with magic, the segment's first identifier and a zero long.
     */
    private static void writeHeader(RandomAccessFile file, long magic,
            long base) throws IOException {
        file.seek(0L);
        file.write(java.nio.ByteBuffer.allocate(HEADER)
                .putLong(magic).putLong(base).putLong(0L).array());
    }

    /**
     * Fails unless all three header longs match what writeHeader would have written for this
     * segment.
     */
    private static void checkHeader(RandomAccessFile file, long magic,
            long base) throws IOException {
        byte[] bytes = new byte[HEADER];
        file.seek(0L);
        file.readFully(bytes);
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);
        if (buffer.getLong() != magic || buffer.getLong() != base ||
                buffer.getLong() != 0L) {
            throw new IOException("history header");
        }
    }

    /**
     * Reads the 8 bytes as a big-endian long, the byte order that DataOutputStream writes.
     */
    private static long readLong(RandomAccessFile file) throws IOException {
        byte[] bytes = new byte[8];
        file.readFully(bytes);
        return java.nio.ByteBuffer.wrap(bytes).getLong();
    }

    private void writable() {
        if (finished) {
            throw new IllegalStateException("history writer closed");
        }
    }

    /**
     * Each segment's data file is named by its first identifier.
     */
    private File dataFile(Block block) {
        return new File(directory, name(block.first) + ".log");
    }

    private File indexFile(Block block) {
        return new File(directory, name(block.first) + ".idx");
    }

    /**
     * Zero-padding to 20 digits makes names sort like their numbers and match the recovery
     * patterns; the largest long has 19 digits and fits.
     */
    private static String name(long first) {
        return String.format(Locale.ROOT, "%020d", first);
    }

    /**
     * An array of consecutive rows starting at first, tagged with the producing store, the epoch
     * and the column width.
     */
    public static final class Window {
        private final Object owner;
        public final long first;
        public final long epoch;
        public final int columns;
        private final VTermCells[] lines;

        Window(Object owner, long first, long epoch, int columns,
                VTermCells[] lines) {
            this.owner = owner;
            this.first = first;
            this.epoch = epoch;
            this.columns = columns;
            this.lines = lines;
        }

        public int size() {
            return lines.length;
        }

        /**
         * Returns null for identifiers outside the window, which read takes as rows to fetch from
         * disk.
         */
        public VTermCells line(long id) {
            if (id < first || id - first >= lines.length) {
                return null;
            }
            return lines[(int) (id - first)];
        }

        /**
         * True when the epoch and width match and the half-open requested range lies inside the
         * window; it does not check which store produced it.
         */
        public boolean contains(long requestedFirst, long requestedEnd,
                long expectedEpoch, int expectedColumns) {
            return epoch == expectedEpoch && columns == expectedColumns &&
                    requestedFirst >= first &&
                    requestedEnd <= first + lines.length;
        }
    }

    /**
     * Snapshot of the stored range, with first inclusive and end exclusive, plus the epoch and
     * byte estimate at that moment.
     */
    public static final class Bounds {
        public final long first;
        public final long end;
        public final long epoch;
        public final long bytes;

        Bounds(long first, long end, long epoch, long bytes) {
            this.first = first;
            this.end = end;
            this.epoch = epoch;
            this.bytes = bytes;
        }
    }

    /**
     * In-memory state of one segment: its first identifier, its row count and its data file
     * length, header and pending bytes included.
     */
    private static final class Block {
        final long first;
        int rows;
        long dataBytes;

        Block(long first, int rows, long dataBytes) {
            this.first = first;
            this.rows = rows;
            this.dataBytes = dataBytes;
        }
    }
}
