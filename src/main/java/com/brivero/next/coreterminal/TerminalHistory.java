/*
 * Keeps scrolled-off terminal rows in a HistoryStore in the given directory and serves windows of
 * them to the view. Pushes, pops, clears, flushes and exports run on the caller's thread. Window
 * reads queued by request run on a single daemon reader thread and are published into latest.
 * Under the publication lock, a generation counter, the resetting flag and the store epoch keep a
 * read that raced with clear, disposeReader or a store change from being published. Any
 * IOException records an error message, after which pushes, pops, flushes and reads stop.
 */
package com.brivero.next.coreterminal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class TerminalHistory {
    private final File directory;
    /**
     * Stays null when there is no directory or opening failed; every operation then does nothing
     * or returns null.
     */
    private volatile HistoryStore store;
    private volatile HistoryStore.Window latest;
    private volatile HistoryStore.Bounds bounds = new HistoryStore.Bounds(0, 0, 0, 0);
    /**
     * Holds only the newest request; a new one replaces any the reader has not yet taken.
     */
    private final AtomicReference<Request> wanted = new AtomicReference<>();
    /**
     * Ensures at most one read task is queued or running.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final Object publication = new Object();
    private final ExecutorService reader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Brivero-history-reader");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String error;
    /**
     * Raised by clear and disposeReader; a Request whose generation no longer matches is read but
     * never published.
     */
    private long generation;
    private boolean resetting;
    /**
     * Store end position that pop will not go below, so rows stored by preserve are not popped
     * back onto the screen.
     */
    private long popFloor;

    TerminalHistory(File directory) {
        this.directory = directory;
    }

    void open() {
        if (directory == null) return;
        try {
            store = new HistoryStore(directory, 256L << 20);
            bounds = store.bounds();
        } catch (IOException exception) {
            failed(exception);
        }
    }

    void push(VTermCells row) {
        if (store == null || error != null) return;
        try {
            store.append(row);
        } catch (IOException exception) {
            failed(exception);
        }
    }

    /**
     * Appends the frame's used rows, then an optional marker row, then moves popFloor to the new
     * end of the store.
     */
    void preserve(VTermCells frame, String marker) {
        if (store == null || error != null || frame == null) return;
        int used = frame.usedRows();
        for (int row = 0; row < used; row++) push(frame.row(row));
        if (error != null) return;
        // An empty frame still raises popFloor, so earlier rows are protected too.
        if (used == 0) {
            popFloor = store.bounds().end;
            return;
        }
        if (!marker.isEmpty()) {
            // The marker is rendered by a throwaway one-row VTermBridge: ESC[?7l turns off
            // autowrap so a long marker is cut at the frame width, and ESC[90m makes it bright
            // black (gray).
            try (VTermBridge bridge = new VTermBridge(1, frame.columns, data -> {}, new VTermBridge.Listener() {})) {
                byte[] encoded = ("\u001B[?7l\u001B[90m" + marker).getBytes(StandardCharsets.UTF_8);
                bridge.feed(encoded, 0, encoded.length);
                push(bridge.cells(0, 1, 0, frame.columns));
            }
        }
        popFloor = store.bounds().end;
    }

    void clear() {
        synchronized (publication) {
            // With the generation changed and resetting set, any read in flight is dropped, and
            // request refuses new ones until the finally block.
            generation++;
            wanted.set(null);
            latest = null;
            resetting = true;
        }
        popFloor = 0;
        try {
            if (store != null) {
                store.clear();
                bounds = store.bounds();
            }
        } catch (IOException exception) {
            failed(exception);
            // Bounds are refreshed even when clearing failed, so readers see whatever the store
            // now holds.
            bounds = store.bounds();
        } finally {
            synchronized (publication) {
                resetting = false;
                latest = null;
            }
        }
    }

    VTermCells pop(int columns) {
        // Returns null once the store end has reached popFloor.
        if (store == null || error != null || store.bounds().end <= popFloor) return null;
        try {
            return store.pop(columns);
        } catch (IOException exception) {
            failed(exception);
            return null;
        }
    }

    /**
     * Flushes writes that are due unless an error was recorded; bounds are refreshed either way.
     */
    void tick() {
        if (store == null) return;
        if (error == null) try {
            store.flushDue();
        } catch (IOException exception) {
            failed(exception);
        }
        bounds = store.bounds();
    }

    void finish() {
        if (store == null) return;
        try {
            store.close();
        } catch (IOException exception) {
            failed(exception);
        }
        bounds = store.bounds();
    }

    TerminalSelectionSource selectionSource(TerminalSession.Frame frame) {
        return new TerminalSelectionSource(frame, store);
    }

    HistoryStore.Bounds bounds() {
        return bounds;
    }

    String error() {
        return error;
    }

    HistoryStore.Window latest() {
        return latest;
    }

    HistoryExport.Snapshot exportSnapshot(String sessionId, TerminalSession.Frame frame) throws IOException {
        HistoryStore current = store;
        if (current == null || error != null || frame == null || frame.cells == null
                || frame.phase == TerminalSession.Phase.FAILED) throw new HistoryExport.Failure("SOURCE_CHANGED", 1);
        // The last argument checks the live error field, so the snapshot can notice a failure that
        // happens after it was taken.
        return new HistoryExport.Snapshot(sessionId, store, frame.history, frame.primary, frame.cells,
                frame.terminal.cursorRow, frame.terminal.alternateScreen && frame.clearMode == ClearMode.STRICT,
                () -> error == null);
    }

    void request(long first, int count, int columns) {
        synchronized (publication) {
            // Requests are dropped while a clear is running, after an error, or once the reader is
            // shut down.
            if (store == null || error != null || resetting || reader.isShutdown()) return;
            wanted.set(new Request(first, count, columns, generation));
            schedule();
        }
    }

    void disposeReader() {
        synchronized (publication) {
            generation++;
            wanted.set(null);
            latest = null;
            reader.shutdown();
        }
    }

    private void schedule() {
        // If a task is already scheduled, it will pick up the newly set request in its loop.
        if (!scheduled.compareAndSet(false, true)) return;
        try {
            reader.execute(this::read);
        } catch (RejectedExecutionException ignored) {
            scheduled.set(false);
            wanted.set(null);
        }
    }

    private void read() {
        try {
            Request request;
            // Each pass takes the newest request. The previous window is passed to store.read
            // along with the new request.
            while ((request = wanted.getAndSet(null)) != null && !reader.isShutdown() && error == null) {
                HistoryStore.Window window = store.read(request.first, request.count, request.columns, latest);
                // The epoch is read after the window. A window whose epoch differs came from a
                // store that changed during the read and is thrown away.
                long afterBounds = store.bounds().epoch;
                synchronized (publication) {
                    if (!reader.isShutdown() && !resetting && request.generation == generation && error == null
                            && window.epoch == afterBounds) latest = window;
                }
            }
        } catch (IOException exception) {
            failed(exception);
        } finally {
            scheduled.set(false);
            // A request set after the loop's last take but before the flag was cleared would
            // otherwise wait forever, so it is scheduled here.
            if (wanted.get() != null && !reader.isShutdown() && error == null) schedule();
        }
    }

    private void failed(IOException exception) {
        synchronized (publication) {
            // An exception with no message is recorded as a fixed text, so error is never null
            // after a failure.
            error = exception.getMessage() == null ? "history I/O failed" : exception.getMessage();
            wanted.set(null);
            latest = null;
        }
    }

    private static final class Request {
        final long first, generation;
        final int count, columns;

        Request(long first, int count, int columns, long generation) {
            this.first = first;
            this.count = count;
            this.columns = columns;
            this.generation = generation;
        }
    }
}
