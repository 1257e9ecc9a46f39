/*
 * Decides which span of stored history rows to load around the scroll position and keeps the two
 * most recently accepted windows. plan records bounds and geometry and returns a Request only when
 * the rows near top are neither held nor already pending. The caller loads that span and hands the
 * result to accept, while line serves rows from the current window, then the previous one. A
 * change of epoch, rows or columns drops every window.
 */
package com.brivero.next.coreterminal;

final class HistoryReadAhead {
    private static final int WINDOW_SCREENS = 25;
    private static final int LEAD_SCREENS = 6;
    private static final int ROW_BUDGET = 2048;
    private static final int CELL_BUDGET = 128 * 1024;
    private static final long WARM_DELAY_MS = 120;

    static final class Request {
        final long first; final int count, columns;
        Request(long first, int count, int columns) {
            this.first = first; this.count = count; this.columns = columns;
        }
        /**
         * True when the half-open span [from, to) lies inside this request.
         */
        boolean contains(long from, long to) {
            return from >= first && to <= first + count;
        }
    }

    private long epoch = -1, first = -1, end, top, output = -1;
    private int columns, rows;
    private long warmAt;
    private HistoryStore.Window previous, current;
    private Request pending;

    void reset() {
        previous = current = null; pending = null;
        output = first = epoch = -1; columns = rows = 0;
    }

    Request plan(HistoryStore.Bounds bounds, long top, int rows, int columns, long output,
                 boolean following, long now) {
        if (rows < 1 || columns < 1) return null;
        // Changed epoch or geometry drop everything; a moved first only drops the pending request.
        if (epoch != bounds.epoch || this.columns != columns || this.rows != rows) {
            previous = current = null; pending = null;
        } else if (first != bounds.first) pending = null;
        // Each output change restarts a 120 ms delay during which a following view requests
        // nothing.
        if (this.output != output) {
            this.output = output;
            warmAt = now + WARM_DELAY_MS;
        }
        epoch = bounds.epoch; first = bounds.first; end = bounds.end;
        this.rows = rows; this.columns = columns;
        this.top = Math.max(first, Math.min(end, top));
        if (first == end || following && now < warmAt) return null;
        // Caps the window by cells, between CELL_BUDGET and MAX_RECORD_BYTES, and by rows, between
        // ROW_BUDGET and MAX_WINDOW_ROWS, then turns the cell cap into rows per column.
        int byCells = (int) Math.min(HistoryCodec.MAX_RECORD_BYTES,
                Math.max(CELL_BUDGET, (rows + 1L) * columns));
        int byRows = Math.min(HistoryStore.MAX_WINDOW_ROWS, Math.max(ROW_BUDGET, rows + 1));
        byRows = Math.min(byRows, byCells / columns);
        int wanted = (int) Math.min(end - first, Math.min(byRows, rows * WINDOW_SCREENS + 1));
        int visible = Math.min(rows + 1, wanted);
        // With wanted 1001 and rows 40: visible is 41 and lead is 240, so rows from top-240 up to
        // top+281 must be held, and a new window starts 480 rows above top.
        int lead = Math.min(rows * LEAD_SCREENS, Math.max(0, (wanted - visible) / 4));
        long needFrom = Math.max(first, this.top - lead);
        long needTo = this.top + Math.min(end - this.top, (long) visible + lead);
        if (covers(needFrom, needTo) || pending != null &&
                pending.contains(needFrom, needTo)) return null;
        // Centres the window on the visible rows and clips it so it neither starts before first
        // nor runs past end.
        long newFrom = Math.max(first, Math.min(end - wanted,
                this.top - Math.max(0, (wanted - visible) / 2)));
        pending = new Request(newFrom, wanted, columns);
        return pending;
    }

    boolean accept(HistoryStore.Window window) {
        // Rejects windows already held or built for another epoch or width.
        if (window == null || window == current || window == previous ||
                window.epoch != epoch || window.columns != columns) return false;
        if (pending != null && window.contains(pending.first,
                pending.first + pending.count, epoch, columns)) pending = null;
        long needTo = top + Math.min(end - top, rows + 1L);
        // If a held window covers the visible rows and the new one does not, the held one stays
        // current and the new one becomes previous; otherwise windows shift and the oldest is
        // dropped.
        HistoryStore.Window overlap = contains(current, top, needTo) ? current :
                contains(previous, top, needTo) ? previous : null;
        if (overlap != null && !contains(window, top, needTo)) {
            current = overlap; previous = window;
        } else { previous = current; current = window; }
        return true;
    }

    VTermCells line(long row) {
        VTermCells cached = current == null ? null : current.line(row);
        if (cached != null) return cached;
        return previous == null ? null : previous.line(row);
    }

    boolean covers(long from, long to) {
        if (contains(current, from, to) || contains(previous, from, to)) return true;
        if (current == null || previous == null) return false;
        HistoryStore.Window left = current.first <= previous.first ? current : previous;
        HistoryStore.Window right = left == current ? previous : current;
        // Two windows that overlap or touch act as one span from the left start to the farther
        // end.
        return left.first + left.size() >= right.first && from >= left.first &&
                to <= Math.max(left.first + left.size(), right.first + right.size());
    }

    private boolean contains(HistoryStore.Window window, long from, long to) {
        return window != null && window.contains(from, to, epoch, columns);
    }
}
