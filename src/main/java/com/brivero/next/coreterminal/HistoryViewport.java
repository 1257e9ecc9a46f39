/*
 * Tracks a vertical scroll position over stored history rows first..end followed by liveRows live
 * rows, as a top row plus a pixel offset into it. update feeds new bounds and an output counter.
 * follow pins the view to the bottom and is set again when output changes while stay is off, or
 * when the alternate screen toggles. On the alternate screen first() equals end, so only live rows
 * count.
 */
package com.brivero.next.coreterminal;

/** Scroll position over stored history rows followed by the live screen rows. */
public final class HistoryViewport {
    /**
     * Saved scroll state that restore can reapply later.
     */
    public static final class Bookmark {
        private final long top;
        private final long output;
        private final int offset;
        private final boolean follow;
        private final boolean stay;
        private final boolean alternate;

        private Bookmark(HistoryViewport view) {
            top = view.top;
            output = view.output;
            offset = view.offset;
            follow = view.follow;
            stay = view.stay;
            alternate = view.alternate;
        }
    }

    private long first;
    private long end;
    private int liveRows = 1;
    private long top;
    private long output;
    private int offset;
    private int rows = 1;
    private int lineHeight = 1;
    private boolean follow = true;
    private boolean stay;
    private boolean alternate;

    public Bookmark bookmark() { return new Bookmark(this); }

    public void restore(Bookmark bookmark) { restore(bookmark, true); }

    public void restore(Bookmark bookmark, boolean exactWindow) {
        // stay is restored first so the output test below uses the bookmark's value.
        stay = bookmark.stay;
        // The saved top is kept only when exactWindow is set, the bookmark was not following, the
        // alternate screen is shown neither now nor at save time, and output is unchanged or stay
        // is on.
        follow = !exactWindow || bookmark.follow || alternate ||
                bookmark.alternate != alternate || (bookmark.output != output && !stay);
        top = bookmark.top;
        offset = Math.min(bookmark.offset, lineHeight - 1);
        clamp();
    }

    public void geometry(int rows, int lineHeight) {
        if (rows < 1 || lineHeight < 1) throw new IllegalArgumentException("viewport geometry");
        this.rows = rows; this.lineHeight = lineHeight;
        offset = Math.min(offset, lineHeight - 1); clamp();
    }

    /** Returns true when a screen switch or new output forces the view back to the bottom. */
    public boolean update(long first, long end, int liveRows, long output, boolean alternate) {
        // The last test keeps total() from overflowing.
        if (first < 0 || end < first || liveRows < 1 || end > Long.MAX_VALUE - liveRows)
            throw new IllegalArgumentException("viewport bounds");
        boolean resumed = this.alternate != alternate || (output != this.output && !stay);
        this.first = first; this.end = end; this.liveRows = liveRows; this.output = output;
        this.alternate = alternate;
        if (resumed || alternate) follow = true;
        clamp(); return resumed;
    }

    public void input() { if (!stay) bottom(); }
    public void bottom() { follow = true; clamp(); }

    public void setStay(boolean stay) { this.stay = stay; }

    public boolean stay() { return stay; }

    public boolean following() { return follow; }

    public long first() { return alternate ? end : first; }

    public long top() { return top; }

    public int offset() { return offset; }

    public int rows() { return rows; }

    public long total() { return end - first() + liveRows; }

    public long position() { return pixels(Math.max(0, top - first())) + offset; }

    public long maximum() { return pixels(Math.max(0, total() - rows)); }

    public void scrollTo(long pixels) {
        pixels = Math.max(0, Math.min(maximum(), pixels));
        // With lineHeight 16, 40 pixels give top first()+2 and offset 8.
        top = first() + pixels / lineHeight; offset = (int) (pixels % lineHeight);
        follow = pixels == maximum();
    }

    /** Positive lines are 1-based from top; negative lines count from bottom. */
    public void go(long line) {
        long target = line < 0 ? total() + line : line - 1;
        target = Math.max(0, target);
        scrollTo(pixels(Math.min(total() - 1, target)));
    }

    private void clamp() {
        if (follow || alternate) {
            // Bottom position shows the last rows rows, or starts at first() when everything fits.
            top = first() + Math.max(0, total() - rows); offset = 0;
        } else {
            top = Math.max(first(), Math.min(first() + Math.max(0, total() - rows), top));
            // At the bottom no partial row remains below, so the offset is dropped.
            if (top == first() + Math.max(0, total() - rows)) offset = 0;
        }
    }

    private long pixels(long rows) {
        // Saturates instead of overflowing for huge row counts.
        return rows > (Long.MAX_VALUE - lineHeight) / lineHeight
                ? Long.MAX_VALUE - lineHeight : rows * lineHeight;
    }
}
