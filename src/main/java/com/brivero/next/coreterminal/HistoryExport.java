/*
 * Writes a range of a terminal session's scrollback as UTF-8 text, one line per row with trailing
 * blanks dropped. Rows are numbered from 1 across three sources in order: rows read from a
 * HistoryStore, then the used rows of the primary buffer, then the current screen's rows, with
 * counts fixed when the Snapshot is built. write streams disk rows in chunks of CHUNK_ROWS and
 * memory rows one at a time, calling the progress check and the snapshot's validity check before
 * each step so either can abort with an exception. Failure carries a code and a process exit
 * status.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class HistoryExport {
    public static final String COMMAND = "gxm term history-save";
    public static final String USAGE =
            "gxm term history-save all|range N M [--output < file>] [--overwrite] [--json]";

    /**
     * Rows fetched from the store per readOriginal call.
     */
    public static final int CHUNK_ROWS = 32;

    /**
     * rows reports lines written against the total; check may throw to stop the export.
     */
    public interface Progress {
        void rows(long written, long total);
        void check() throws IOException;
    }

    public static final class Request {
        public final long from;
        public final long to;
        public final String output;
        public final boolean overwrite;

        public Request(long from, long to, String output, boolean overwrite) {
            // 0,0 means every row; any other range must start at 1 or above, with to not before
            // from.
            if ((from != 0 || to != 0) && (from < 1 || to < from)) throw new IllegalArgumentException("range");
            // Overwrite requires an output path, and any given path must be nonempty and free of
            // NUL characters.
            if (overwrite && output == null || output != null && (output.isEmpty() || output.indexOf('\0') >= 0)) {
                throw new IllegalArgumentException("output");
            }
            this.from = from;
            this.to = to;
            this.output = output;
            this.overwrite = overwrite;
        }

        public static Request all() { return new Request(0, 0, null, false); }

        public boolean allRows() { return from == 0; }

        /**
         * Accepts "all" or "range N M", followed by --output PATH and --overwrite, each at most
         * once; any other token throws. Digits too large for a long make parseLong throw
         * NumberFormatException, which is itself an IllegalArgumentException.
         */
        static Request parse(List<String> args) {
            if (args.isEmpty()) throw new IllegalArgumentException("range");
            int i = 1;
            long from = 0, to = 0;
            if (args.get(0).equals("range")) {
                if (args.size() < 3 || !args.get(1).matches("[0-9]+") ||
                        !args.get(2).matches("[0-9]+")) throw new IllegalArgumentException("range");
                from = Long.parseLong(args.get(1));
                to = Long.parseLong(args.get(2));
                i = 3;
                if (from < 1 || to < from) throw new IllegalArgumentException("range");
            } else if (!args.get(0).equals("all")) throw new IllegalArgumentException("range");
            String output = null;
            boolean overwrite = false;
            while (i < args.size()) {
                String flag = args.get(i++);
                if (flag.equals("--output") && output == null && i < args.size()) output = args.get(i++);
                else if (flag.equals("--overwrite") && !overwrite) overwrite = true;
                else throw new IllegalArgumentException("flag");
            }
            return new Request(from, to, output, overwrite);
        }
    }

    public static final class Failure extends IOException {
        public final String code; public final int exit;
        public Failure(String code, int exit) { super(code); this.code = code; this.exit = exit; }
    }

    public static final class Stats {
        public final String sessionId;
        public final long from, to;
        public final long lines, bytes;
        Stats(String sessionId, long from, long to, long lines, long bytes) {
            this.sessionId = sessionId; this.from = from; this.to = to; this.lines = lines; this.bytes = bytes;
        }
    }

    public static final class Snapshot {
        public final String sessionId;
        private final HistoryStore store;
        private final HistoryStore.Bounds bounds;
        private final VTermCells primary, screen;
        private final BooleanSupplier valid;
        private final long diskRows; private final int primaryRows, screenRows;
        public final long rows;

        Snapshot(String sessionId, HistoryStore store, HistoryStore.Bounds bounds, VTermCells primary,
                 VTermCells screen, int cursorRow, boolean alternate, BooleanSupplier valid) {
            this.sessionId = sessionId; this.store = store; this.bounds = bounds;
            this.primary = primary; this.screen = screen; this.valid = valid;
            // On the alternate screen no stored rows are exported.
            diskRows = alternate ? 0 : bounds.end - bounds.first;
            primaryRows = primary == null ? 0 : primary.usedRows();
            // The screen counts at least up to the cursor row, so blank rows above the cursor are
            // kept.
            screenRows = Math.max(screen.usedRows(), cursorRow);
            rows = diskRows + primaryRows + screenRows;
        }

        private void check() throws Failure {
            if (!valid.getAsBoolean()) throw new Failure("SOURCE_CHANGED", 1);
        }
    }

    static Stats write(Snapshot snap, Request request, OutputStream out, Progress progress)
            throws IOException {
        snap.check(); progress.check();
        // For all rows an empty snapshot gives from 0 and to 0, which writes nothing.
        long from = request.allRows() ? (snap.rows == 0 ? 0 : 1) : request.from;
        long to = request.allRows() ? snap.rows : request.to;
        if (to > snap.rows) throw new Failure("INVALID_RANGE", 2);
        // total is the inclusive count, so 95..105 gives 11.
        long lines = 0, total = from == 0 ? 0 : to - from + 1, written = 0;
        progress.rows(0, total);
        // Converts to 0-based half-open [from - 1, to) and splits it at diskRows. With diskRows
        // 100, primaryRows 10 and range 95..105, disk rows 94..99 are read in one chunk and
        // logical rows 100..104 come from primary rows 0..4.
        long memoryFrom = Math.max(from == 0 ? 0 : from - 1, snap.diskRows);
        long diskStart = Math.min(snap.diskRows, from == 0 ? 0 : from - 1);
        long diskEnd = Math.min(snap.diskRows, to);
        for (long start = diskStart; start < diskEnd;) {
            progress.check(); snap.check();
            int count = (int) Math.min(CHUNK_ROWS, diskEnd - start);
            // Store rows are offset by bounds.first and tied to the snapshot's epoch.
            VTermCells[] chunk = snap.store.readOriginal(snap.bounds.first + start, count, snap.bounds.epoch);
            for (VTermCells row : chunk) {
                progress.check();
                byte[] bytes = text(row, 0).getBytes(StandardCharsets.UTF_8);
                out.write(bytes); lines++; written += bytes.length;
            }
            start += count; progress.rows(lines, total);
        }
        for (long logical = memoryFrom; logical < to; logical++) {
            progress.check(); snap.check();
            long local = logical - snap.diskRows;
            // Rows past the primary buffer's used rows index into the screen.
            VTermCells source = local < snap.primaryRows ? snap.primary : snap.screen;
            int row = (int) (local < snap.primaryRows ? local : local - snap.primaryRows);
            byte[] bytes = text(source, row).getBytes(StandardCharsets.UTF_8);
            out.write(bytes); lines++; written += bytes.length; progress.rows(lines, total);
        }
        snap.check(); progress.check();
        // validateOriginal runs once, after all output, over exactly the disk span that was read.
        if (diskEnd > diskStart) {
            snap.store.validateOriginal(snap.bounds.first + diskStart, snap.bounds.first + diskEnd,
                    snap.bounds.epoch);
        }
        return new Stats(snap.sessionId, from, to, lines, written);
    }

    /**
     * Trims trailing cells whose first code point is 0, skips width-0 cells, writes a space for
     * other empty cells and appends up to six code points per cell. For the columns 'a', empty,
     * 'b', empty, empty the result is "a b\n".
     */
    static String text(VTermCells cells, int row) {
        int end = cells.columns;
        while (end > 0 && cells.codePointAt(row, end - 1, 0) == 0) end--;
        StringBuilder out = new StringBuilder(end + 1);
        for (int col = 0; col < end; col++) {
            if (cells.widthAt(row, col) == 0) continue;
            int base = cells.codePointAt(row, col, 0);
            if (base == 0) { out.append(' '); continue; }
            for (int i = 0; i < 6; i++) {
                int point = cells.codePointAt(row, col, i);
                if (point == 0) break; out.appendCodePoint(point);
            }
        }
        return out.append('\n').toString();
    }

    private HistoryExport() {}
}
