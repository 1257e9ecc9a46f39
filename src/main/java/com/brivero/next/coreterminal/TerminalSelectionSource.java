/*
 * Copies a selected span of terminal text that can run from stored history into rows still held in
 * memory. The constructor fixes the selectable row ids [first, end) from one frame snapshot. copy
 * checks a selection against that range, pulls rows in batches through read and joins them into
 * text. Rows below history.end come from the store and later ones from the frame's live or primary
 * cells, each fitted to the frame's column count.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.function.BooleanSupplier;

final class TerminalSelectionSource {
    /**
     * Cap on copied characters (131072). It is checked after each row is appended, so the text can
     * pass it by up to one row before the copy fails.
     */
    static final int MAX_COPY_CHARS = 128 * 1024;

    final TerminalSession.Frame frame;
    final long first;
    final long end;
    final int columns;
    private final HistoryStore store;

    TerminalSelectionSource(TerminalSession.Frame frame, HistoryStore store) {
        this.frame = frame;
        this.store = store;
        columns = frame.cells.columns;
        // On a strictly cleared alternate screen the range starts at liveStart and leaves out
        // history, and with no live text it is empty (end == liveStart). Otherwise, for example,
        // liveStart 500 with 24 live text rows gives end 524.
        boolean strictAlternate = frame.terminal != null && frame.terminal.alternateScreen
                && frame.clearMode == ClearMode.STRICT;
        first = strictAlternate ? frame.liveStart : frame.history.first;
        int live = TerminalSelectionRange.textRows(frame.cells);
        end = live > 0 ? frame.liveStart + live
                : strictAlternate ? frame.liveStart
                : frame.history.end + TerminalSelectionRange.textRows(frame.primary);
    }

    private VTermCells[] read(long window, int length) throws IOException {
        VTermCells[] rows = new VTermCells[length];
        // Number of leading rows that lie in stored history. With history.end 100, window 90 and
        // length 32 this is 10, so ids 90..99 are loaded from the store and 100..121 come from
        // memory.
        int original = (int) Math.min(length, Math.max(0L, frame.history.end - window));
        if (original > 0) {
            if (store == null) throw new HistoryExport.Failure("SOURCE_CHANGED", 1);
            VTermCells[] loaded = store.readOriginal(window, original, frame.history.epoch);
            for (int index = 0; index < original; index++) {
                rows[index] = HistoryCodec.fit(loaded[index], columns);
            }
        }
        for (int index = original; index < length; index++) {
            long id = window + index;
            // Ids at or past liveStart index the live cells relative to liveStart; other ids index
            // the primary screen relative to history.end.
            VTermCells source = id >= frame.liveStart ? frame.cells : frame.primary;
            long base = id >= frame.liveStart ? frame.liveStart : frame.history.end;
            rows[index] = HistoryCodec.fit(source.row((int) (id - base)), columns);
        }
        return rows;
    }

    String copy(TerminalSelectionRange.Point start, TerminalSelectionRange.Point finish,
                BooleanSupplier cancelled) throws IOException {
        // An empty or reversed selection, or one outside [first, end), fails the same way as a
        // changed source.
        if (start.row < first || finish.row >= end || start.compareTo(finish) >= 0) {
            throw new HistoryExport.Failure("SOURCE_CHANGED", 1);
        }
        StringBuilder result = new StringBuilder();
        VTermCells previous = null;
        for (long id = start.row; id <= finish.row; ) {
            if (cancelled.getAsBoolean()) throw new HistoryExport.Failure("CANCELLED", 1);
            // Rows are read at most 32 at a time, and id advances inside the inner loop so the
            // outer loop resumes after the batch.
            int window = (int) Math.min(32L, finish.row - id + 1L);
            for (VTermCells row : read(id, window)) {
                // A line break separates rows unless the row is marked as continuing the previous
                // one.
                if (previous != null && !row.continuesPrevious(0)) result.append('\n');
                TerminalText line = new TerminalText(new VTermCells[]{row}, false);
                int from = id == start.row ? offset(line, start.column) : 0;
                int to = id == finish.row ? offset(line, finish.column) : line.text.length();
                result.append(line.copy(from, to));
                if (result.length() > MAX_COPY_CHARS) throw new HistoryExport.Failure(
                        "SELECTION_TOO_LARGE", 2);
                previous = row;
                id++;
            }
        }
        if (cancelled.getAsBoolean()) throw new HistoryExport.Failure("CANCELLED", 1);
        // Once the text is built, the store is asked to validate the history end and the range of
        // stored rows that were read against the frame's epoch.
        if (store != null) store.validateOriginal(frame.history.end, frame.history.end,
                frame.history.epoch);
        if (start.row < frame.history.end) store.validateOriginal(start.row,
                Math.min(finish.row + 1L, frame.history.end), frame.history.epoch);
        return result.toString();
    }

    private static int offset(TerminalText line, int cell) {
        // A column at or past the row width maps to the end of the row's text, and a negative
        // offset is clamped to 0.
        return cell >= line.lines[0].columns ? line.text.length()
                : Math.max(0, line.offsetAt(0, cell));
    }
}
