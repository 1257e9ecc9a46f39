/*
 * Runs one child process on a pseudo-terminal, feeds its output through a terminal emulator on a
 * dedicated worker thread, and publishes immutable frames for other threads to read. Callers on
 * any thread queue input commands under the session's monitor. The worker loop applies resize and
 * focus, advances the head command, drains the bounded write queue into the PTY, reads output into
 * the emulator, and publishes a throttled snapshot while visible and damaged. Volatile fields
 * carry requests in (geometry, visibility, focus, composition, closing) and results out (phase,
 * process id, latest frame). start must be called once; on the way out the worker publishes a
 * final frame and settles waiting exports.
 */
package com.brivero.next.coreterminal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

/**
 * Owns one PTY and VTerm pair on a background thread.
 */
public final class TerminalSession implements AutoCloseable {
    /**
     * STARTING until the PTY is spawned, RUNNING in the loop, EXITED when output ends, CLOSED
     * after close, FAILED on a caught error or a failed PTY close.
     */
    public enum Phase {
        STARTING, RUNNING, EXITED, FAILED, CLOSED
    }

    /**
     * Limit on characters for text, inject, paste and composition, and on a key repeat count.
     */
    public static final int MAX_TEXT_CHARS = 128 * 1024;
    /**
     * Queue length beyond which enqueue refuses new commands.
     */
    private static final int MAX_COMMANDS = 128;
    // Room for one text of MAX_TEXT_CHARS, at 4 per char plus 32.
    private static final int MAX_INPUT_BYTES = 512 * 1024 + 32;
    private static final int OUTPUT_CAPACITY = 256 * 1024;
    /**
     * Input is advanced and output read only while at least this much of the write queue is free,
     * so that what the emulator writes while handling them still has room.
     */
    private static final int REPLY_RESERVE = 64 * 1024;
    /**
     * About one sixtieth of a second: the least gap between two visible frames.
     */
    private static final long FRAME_NANOS = 16_666_667L;

    private final String sessionId;
    private final String[] argv;
    private final String[] environment;
    private final TerminalHistory history;
    private final Supplier<ClearMode> clearMode;
    private final Supplier<String> clearSeparator;
    private final ArrayDeque<Command> commands = new ArrayDeque<>();
    /**
     * Sum of the cost of queued commands, guarded by the monitor and capped at MAX_INPUT_BYTES.
     */
    private int inputBytes;
    /**
     * Bumped by the worker on each history clear or preserve and copied into frames, so readers
     * can tell that a clear happened between two frames.
     */
    private long clearSerial;
    private volatile Phase phase = Phase.STARTING;
    private volatile int processId;
    private volatile boolean closing;
    private volatile Frame latest;
    /**
     * Rows in the high 32 bits, columns in the low 32; the worker unpacks it each iteration.
     */
    private volatile long geometry;
    private volatile boolean visible;
    private volatile boolean focused;
    /**
     * Set by text, keys, functionKey and paste, but not by inject.
     */
    private volatile boolean userInput;
    private volatile String composition = "";
    private volatile TerminalPreedit preedit;
    /**
     * started, stopped and disposed are read and written only under the monitor.
     */
    private boolean started;
    private boolean stopped;
    private boolean disposed;
    /**
     * Futures waiting for the worker's next snapshot; exportSnapshot keeps at most four here.
     */
    private final ArrayDeque<CompletableFuture<HistoryExport.Snapshot>> exports = new ArrayDeque<>();
    private final Thread worker;

    /** Sets the input-method composition rendered as preedit over the latest frame. */
    void setComposition(String value) {
        if (value.length() > MAX_TEXT_CHARS) {
            throw new IllegalArgumentException("composition size");
        }
        // The worker picks this up in updatePreedit on its next loop iteration.
        composition = value;
    }

    /** The most recently rendered composition, or null. */
    TerminalPreedit latestPreedit() {
        return preedit;
    }

    /**
     * Runs on the worker after each iteration. It drops the preedit when there is no text, the
     * session is hidden or no frame has cells, and re-renders only when the frame object or the
     * text changed, so a new snapshot triggers a fresh render even with the same text.
     */
    private void updatePreedit() {
        String value = composition;
        Frame source = latest;
        if (value.isEmpty()
                || !visible
                || source == null
                || source.cells == null
                || source.terminal == null) {
            preedit = null;
            return;
        }
        TerminalPreedit current = preedit;
        if (current == null
                || current.source != source
                || !current.text.equals(value)) {
            preedit = TerminalPreedit.render(source, value);
        }
    }

    /** Selection source over the history and the given frame. */
    TerminalSelectionSource selectionSource(Frame frame) {
        return history.selectionSource(frame);
    }

    public TerminalSession(String[] argv, String[] environment, int rows, int columns) {
        this(argv, environment, rows, columns, null);
    }

    /**
     * Keeps scrollback history in {@code historyDirectory}, which may be null.
     */
    public TerminalSession(
            String[] argv,
            String[] environment,
            int rows,
            int columns,
            File historyDirectory) {
        this(argv, environment, rows, columns, historyDirectory,
                () -> ClearMode.STRICT, () -> "");
    }

    /**
     * Keeps scrollback history in {@code historyDirectory}, which may be null.
     * The suppliers are consulted on the terminal worker thread and must be
     * thread-safe.
     */
    public TerminalSession(
            String[] argv,
            String[] environment,
            int rows,
            int columns,
            File historyDirectory,
            Supplier<ClearMode> clearMode,
            Supplier<String> clearSeparator) {
        this(
                UUID.randomUUID().toString(),
                argv,
                environment,
                rows,
                columns,
                historyDirectory,
                clearMode,
                clearSeparator);
    }

    TerminalSession(
            String sessionId,
            String[] argv,
            String[] environment,
            int rows,
            int columns,
            File historyDirectory,
            Supplier<ClearMode> clearMode,
            Supplier<String> clearSeparator) {
        this.sessionId = java.util.Objects.requireNonNull(sessionId);
        VTermBridge.checkSize(rows, columns);
        // The arrays are cloned so later changes by the caller do not reach the spawned process.
        this.argv = java.util.Objects.requireNonNull(argv, "argv").clone();
        this.environment = java.util.Objects.requireNonNull(environment, "environment")
                .clone();
        // Size is checked before packing, so the unpacked values are valid.
        geometry = geometry(rows, columns);
        history = new TerminalHistory(historyDirectory);
        this.clearMode = java.util.Objects.requireNonNull(clearMode, "clearMode");
        this.clearSeparator = java.util
                .Objects.requireNonNull(clearSeparator, "clearSeparator");
        // The thread is only created here; nothing runs until start.
        worker = new Thread(this::run, "Brivero-terminal");
    }

    public synchronized void start() {
        // A second call throws instead of starting the thread twice.
        if (started) throw new IllegalStateException("session already started");
        started = true;
        worker.start();
    }

    public Frame latestFrame() { return latest; }

    public String id() { return sessionId; }

    public Phase phase() { return phase; }

    public int processId() { return processId; }

    public HistoryStore.Window latestHistory() { return history.latest(); }

    public String historyError() { return history.error(); }

    public void requestHistory(long first, int count, int columns) {
        history.request(first, count, columns);
    }

    /**
     * Completes on the worker thread with its next snapshot, or at once when
     * the worker has stopped; at most four requests wait at a time.
     */
    synchronized CompletableFuture<HistoryExport.Snapshot> exportSnapshot() {
        CompletableFuture<HistoryExport.Snapshot> result = new CompletableFuture<>();
        // After dispose the request fails at once with SOURCE_CHANGED; after the worker stopped it
        // is answered on the calling thread from the final frame; otherwise it waits in the queue,
        // failing with BUSY when four already wait.
        if (disposed) {
            result.completeExceptionally(new HistoryExport.Failure("SOURCE_CHANGED", 1));
        } else if (stopped) {
            completeExport(result, latest);
        } else if (exports.size() >= 4) {
            result.completeExceptionally(new HistoryExport.Failure("BUSY", 4));
        } else {
            exports.add(result);
        }
        return result;
    }

    private void completeExport(
            CompletableFuture<HistoryExport.Snapshot> result, Frame frame) {
        // A cancelled future is skipped so no export work is done for it.
        if (result.isCancelled()) return;
        try {
            result.complete(history.exportSnapshot(sessionId, frame));
        } catch (IOException failure) {
            result.completeExceptionally(failure);
        }
    }

    /**
     * Polled once per worker iteration, so a snapshot is taken only when someone waits.
     */
    private synchronized boolean exportWanted() { return !exports.isEmpty(); }

    /**
     * All waiting futures receive the same frame; holding the monitor keeps exportSnapshot from
     * adding one midway.
     */
    private synchronized void completeExports(Frame frame) {
        while (!exports.isEmpty()) {
            completeExport(exports.removeFirst(), frame);
        }
    }

    public void setVisible(boolean value) { visible = value; }

    public void setFocused(boolean value) { focused = value; }

    public void resize(int rows, int columns) {
        VTermBridge.checkSize(rows, columns);
        // Only recorded; the worker applies it on its next iteration, and a later resize before
        // then replaces this one.
        geometry = geometry(rows, columns);
    }

    public boolean text(String value, int modifiers) {
        java.util.Objects.requireNonNull(value, "text");
        checkModifiers(modifiers);
        // Over-long text is refused with false rather than an exception, unlike a null value or
        // bad modifiers.
        if (value.length() > MAX_TEXT_CHARS) return false;
        userInput = true;
        return enqueue(new Command(value, null, null, modifiers, 0, 1));
    }

    /** Bounded input path not classified as user interaction. */
    public boolean inject(String value) {
        java.util.Objects.requireNonNull(value, "text");
        if (value.length() > MAX_TEXT_CHARS) return false;
        return enqueue(new Command(value, null, null, 0, 0, 1));
    }

    public boolean hasUserInput() { return userInput; }

    public void resetUserInput() { userInput = false; }

    public boolean key(VTermBridge.Key key, int modifiers) {
        return keys(key, modifiers, 1);
    }

    public boolean keys(VTermBridge.Key key, int modifiers, int count) {
        java.util.Objects.requireNonNull(key, "key");
        checkModifiers(modifiers);
        // A count outside 1..MAX_TEXT_CHARS is refused with false.
        if (count < 1 || count > MAX_TEXT_CHARS) return false;
        userInput = true;
        return enqueue(new Command(null, null, key, modifiers, 0, count));
    }

    public boolean functionKey(int number, int modifiers) {
        if (number < 1 || number > 12) throw new IllegalArgumentException("function key 1..12");
        checkModifiers(modifiers);
        userInput = true;
        return enqueue(new Command(null, null, null, modifiers, number, 1));
    }

    public boolean paste(String value) {
        java.util.Objects.requireNonNull(value, "text");
        if (value.length() > MAX_TEXT_CHARS) return false;
        // CRLF and lone CR become LF, trailing newlines are dropped, then LF becomes CR and ESC
        // and NUL are removed; "a\r\nb\n\n" becomes "a\nb\n\n", then "a\nb", then "a\rb".
        var normalized = value.replace("\r\n", "\n").replace('\r', '\n');
        int end = normalized.length();
        while (end > 0 && normalized.charAt(end - 1) == '\n') end--;
        normalized = normalized.substring(0, end).replace('\n', '\r').replace("\u001b", "")
                .replace("\0", "");
        userInput = true;
        // Stored as UTF-8 bytes, so the command's cost is the byte length plus 32.
        return enqueue(new Command(null, normalized.getBytes(StandardCharsets.UTF_8),
                null, 0, 0, 1));
    }

    @Override
    public void close() { closing = true; }

    /** Stops the worker and releases the history reader. */
    public synchronized void dispose() {
        // Repeated calls do nothing.
        if (disposed) return;
        disposed = true;
        close();
        history.disposeReader();
    }

    public boolean awaitStopped(long timeoutMillis) throws InterruptedException {
        if (timeoutMillis < 1) throw new IllegalArgumentException("positive timeout required");
        // For a thread that was never started, join returns at once and isAlive is false, so this
        // also returns true.
        worker.join(timeoutMillis);
        return !worker.isAlive();
    }

    private synchronized boolean enqueue(Command command) {
        // Refused once close was requested or once the worker left RUNNING. The cost check
        // subtracts rather than adds to avoid overflow; a full text of 131072 chars costs 131072 *
        // 4 + 32, exactly MAX_INPUT_BYTES, so it fits only in an empty queue.
        if (closing || phase != Phase.STARTING && phase != Phase.RUNNING) return false;
        if (commands.size() >= MAX_COMMANDS
                || command.cost > MAX_INPUT_BYTES - inputBytes) return false;
        commands.addLast(command);
        inputBytes += command.cost;
        return true;
    }

    /**
     * Peeks without removing, so a command advanced over several iterations stays queued and keeps
     * its cost reserved.
     */
    private synchronized Command head() { return commands.peekFirst(); }

    private synchronized void consumed(Command command) {
        // Only the worker removes commands, so the head it advanced must still be first.
        if (commands.removeFirst() != command) throw new IllegalStateException("input order");
        inputBytes -= command.cost;
    }

    /**
     * Worker thread body; all emulator and PTY calls happen here.
     */
    private void run() {
        VTermBridge vt = null;
        PtySession pty = null;
        Integer exit = null;
        String failure = null;
        long serial = 0;
        try {
            // A close before the worker began ends it as CLOSED without spawning anything.
            if (closing) { phase = Phase.CLOSED; return; }
            long wantedSize = geometry;
            int rows = (int) (wantedSize >>> 32);
            int columns = (int) wantedSize;
            var output = new PtyWriteQueue(OUTPUT_CAPACITY);
            // History is opened before the emulator, whose scrollback callbacks write into it.
            history.open();
            Damage damage = new Damage();
            vt = new VTermBridge(rows, columns, output, damage);
            pty = new PtySession(argv, environment, rows, columns);
            processId = pty.processId();
            phase = Phase.RUNNING;
            long appliedSize = wantedSize;
            boolean appliedFocused = false;
            boolean sentVisible = false;
            byte[] buffer = new byte[512];
            long lastFrame = 0;
            // Remembered so a change of clear mode marks the screen dirty and renders again.
            ClearMode appliedClearMode = clearMode.get();

            while (!closing) {
                wantedSize = geometry;
                if (wantedSize != appliedSize) {
                    rows = (int) (wantedSize >>> 32);
                    columns = (int) wantedSize;
                    vt.resize(rows, columns);
                    pty.resize(rows, columns);
                    appliedSize = wantedSize;
                    damage.dirty = true;
                }

                // Output is drained up to 8192 bytes both before and after input is advanced, to
                // free room for the reserve checks.
                output.drainTo(pty, 8192);
                if (output.remainingCapacity() >= REPLY_RESERVE) {
                    boolean wantedFocused = focused;
                    if (wantedFocused != appliedFocused) {
                        vt.focus(wantedFocused);
                        appliedFocused = wantedFocused;
                    }
                    Command command = head();
                    // advance may take several iterations; the command is removed only when it
                    // reports completion.
                    if (command != null && command.advance(vt, output)) {
                        consumed(command);
                    }
                }

                output.drainTo(pty, 8192);
                int read = 0;
                if (output.remainingCapacity() >= REPLY_RESERVE) {
                    // The wait argument is 12 while visible and 40 while hidden; -1 marks the end
                    // of output.
                    read = pty.read(buffer, visible ? 12 : 40);
                    if (read > 0) {
                        vt.feed(buffer, 0, read);
                        // Counts reads that fed the emulator and is published as Frame.output.
                        serial++;
                        damage.dirty = true;
                    }
                } else {
                    // Avoid a hot loop while the write queue lacks its reply reserve.
                    LockSupport.parkNanos(8_000_000L);
                }
                history.tick();
                // Each waiting export is served with a fresh snapshot from this iteration.
                if (exportWanted()) {
                    completeExports(snapshot(vt, null, null, serial));
                }
                ClearMode currentClearMode = clearMode.get();
                if (appliedClearMode != currentClearMode) {
                    appliedClearMode = currentClearMode;
                    damage.dirty = true;
                }

                if (read == -1) {
                    exit = pty.exitCode();
                    // After end of output the exit code is polled every millisecond for up to 250
                    // ms, and may still be null.
                    long deadline = System.nanoTime() + 250_000_000L;
                    while (exit == null && !closing && System.nanoTime() < deadline) {
                        LockSupport.parkNanos(1_000_000L);
                        exit = pty.exitCode();
                    }
                    phase = Phase.EXITED;
                    latest = snapshot(vt, exit, null, serial);
                    break;
                }

                boolean isVisible = visible;
                long now = System.nanoTime();
                // A frame is published when visible and either damaged or just made visible, at
                // most once per FRAME_NANOS; damage at 5 ms after the last frame stays dirty until
                // about 16.7 ms have passed.
                if (isVisible && (damage.dirty || !sentVisible)
                        && now - lastFrame >= FRAME_NANOS) {
                    latest = snapshot(vt, null, null, serial);
                    damage.dirty = false;
                    lastFrame = now;
                }
                sentVisible = isVisible;
                updatePreedit();
            }
            // The loop also ends here after close; if close arrived during the exit wait, CLOSED
            // replaces EXITED.
            if (closing) {
                phase = Phase.CLOSED;
                latest = snapshot(vt, exit, null, serial);
            }
        } catch (IOException | RuntimeException | LinkageError | OutOfMemoryError error) {
            phase = Phase.FAILED;
            // Falls back to the simple class name when the error has no message.
            failure = error.getMessage() == null
                    ? error.getClass().getSimpleName() : error.getMessage();
        } finally {
            // The PTY is closed before the exit code is read; a failing close marks the session
            // FAILED.
            if (pty != null) {
                try {
                    pty.close();
                    if (exit == null) exit = pty.exitCode();
                } catch (IOException error) {
                    phase = Phase.FAILED;
                    if (failure == null) failure = error.getMessage();
                }
            }
            if (vt != null) vt.close();
            history.finish();
            synchronized (this) {
                // Queued commands are dropped and their cost released; enqueue already refuses
                // since the phase has left RUNNING.
                commands.clear();
                inputBytes = 0;
            }
            // The final frame reuses the last cells and state, which stay null when no snapshot
            // was taken.
            Frame previous = latest;
            latest = new Frame(previous == null ? null : previous.cells,
                    previous == null ? null : previous.terminal,
                    phase, exit, failure, history.bounds(), serial,
                    previous == null ? clearMode.get() : previous.clearMode,
                    clearSerial, previous == null ? null : previous.primary);
            synchronized (this) {
                // stopped is set together with completing waiting exports, so later exportSnapshot
                // calls use latest directly.
                stopped = true; completeExports(latest);
            }
        }
    }

    /**
     * Captures the whole visible grid plus the current clear mode and clear serial.
     */
    private Frame snapshot(VTermBridge vt, Integer exit, String failure, long serial) {
        VTermBridge.State state = vt.state();
        ClearMode currentClearMode = clearMode.get();
        // The hidden primary screen is captured only in KEEP mode while the
        // alternate screen is shown.
        VTermCells primary = state.alternateScreen
                && currentClearMode == ClearMode.KEEP
                ? vt.primaryCells() : null;
        return new Frame(vt.cells(0, state.rows, 0, state.columns), state, phase,
                exit, failure, history.bounds(), serial, currentClearMode,
                clearSerial, primary);
    }

    private static long geometry(int rows, int columns) {
        // For 24 rows and 80 columns this gives (24 << 32) | 80; unsigned shift right by 32
        // returns 24 and the int cast returns 80.
        return ((long) rows << 32) | columns;
    }

    private static void checkModifiers(int modifiers) {
        // Only the low three bits may be set, so modifiers range 0..7.
        if ((modifiers & ~7) != 0) throw new IllegalArgumentException("modifiers");
    }

    /**
     * Emulator listener invoked on the worker thread during feed, resize and input; every callback
     * marks the screen dirty, and dirty is read and cleared only on that thread.
     */
    private final class Damage implements VTermBridge.Listener {
        boolean dirty = true;

        @Override
        public void onDamage(int startRow, int endRow, int startColumn, int endColumn) {
            dirty = true;
        }

        @Override
        public void onCursor(int row, int column, int oldRow, int oldColumn, boolean visible) {
            dirty = true;
        }

        @Override
        public void onProperty(int property, int value) {
            dirty = true;
        }

        @Override
        public void onScrollbackPush(VTermCells cells) {
            // Lines scrolled off the top go to history.
            history.push(cells);
            dirty = true;
        }

        @Override
        public VTermCells onScrollbackPop(int columns) {
            dirty = true;
            // Lines scrolled back in are taken from history at the given width.
            return history.pop(columns);
        }

        @Override
        public void onScrollbackClear() {
            // A scrollback clear is honored only in STRICT mode; otherwise history keeps its
            // lines.
            if (clearMode.get() == ClearMode.STRICT) {
                history.clear();
                clearSerial++;
                dirty = true;
            }
        }

        @Override
        public void onBeforeEraseDisplay(
                boolean alternate, boolean selective, VTermCells cells) {
            // Erasing the alternate screen or a selective erase leaves history alone; otherwise
            // KEEP saves the erased screen with the separator and any other mode clears history.
            if (alternate || selective) return;
            if (clearMode.get() == ClearMode.KEEP) {
                history.preserve(cells, clearSeparator.get());
            } else {
                history.clear();
            }
            clearSerial++;
            dirty = true;
        }
    }

    /**
     * One queued input: text, paste bytes, a repeated key, or a function key when the other three
     * are null; offset tracks progress across calls.
     */
    private static final class Command {
        final String text;
        final byte[] paste;
        final VTermBridge.Key key;
        final int modifiers;
        final int function;
        final int repetitions;
        final int cost;
        int offset;
        boolean pasteStarted;

        Command(String text, byte[] paste, VTermBridge.Key key, int modifiers,
                int function, int repetitions) {
            this.text = text;
            this.paste = paste;
            this.key = key;
            this.modifiers = modifiers;
            this.function = function;
            this.repetitions = repetitions;
            // Reservation against duplicated Java strings plus retained
            // UTF-8 paste bytes; cost is released once when fully consumed.
            cost = (text != null ? text.length() * 4
                    : paste != null ? paste.length : repetitions * 8) + 32;
        }

        /**
         * Returns true when the command is fully sent.
         */
        boolean advance(VTermBridge vt, PtyWriteQueue output) {
            if (paste != null) {
                if (!pasteStarted) {
                    vt.pasteBoundary(true);
                    pasteStarted = true;
                }
                // Paste goes out in chunks of up to 1024 bytes, one per call, between start and
                // end paste boundaries; 2500 bytes take three calls of 1024, 1024 and 452, and the
                // end boundary follows the third.
                int count = Math.min(1024, paste.length - offset);
                if (count > 0) {
                    byte[] chunk = new byte[count];
                    System.arraycopy(paste, offset, chunk, 0, count);
                    output.write(chunk);
                    offset += count;
                }
                if (offset < paste.length) return false;
                vt.pasteBoundary(false);
                return true;
            }
            // At most 256 units per call, stopping early once free capacity falls to the reserve.
            for (int processed = 0; processed < 256
                    && output.remainingCapacity() > REPLY_RESERVE; processed++) {
                if (text != null) {
                    if (offset == text.length()) return true;
                    int codePoint = text.codePointAt(offset);
                    offset += Character.charCount(codePoint);
                    if (codePoint == '\r' || codePoint == '\n') {
                        // CR followed by LF sends one ENTER.
                        if (codePoint == '\r' && offset < text.length()
                                && text.charAt(offset) == '\n') offset++;
                        vt.key(VTermBridge.Key.ENTER, modifiers);
                    } else if (codePoint == '\t') {
                        vt.key(VTermBridge.Key.TAB, modifiers);
                    } else if (codePoint == 8 || codePoint == 127) {
                        vt.key(VTermBridge.Key.BACKSPACE, modifiers);
                    } else {
                        // A lone surrogate is sent as U+FFFD.
                        vt.codePoint(codePoint < 0xd800 || codePoint > 0xdfff
                                ? codePoint : 0xfffd, modifiers);
                    }
                } else if (key != null) {
                    vt.key(key, modifiers);
                    offset++;
                    if (offset == repetitions) return true;
                } else {
                    vt.functionKey(function, modifiers);
                    offset++;
                    if (offset == repetitions) return true;
                }
            }
            // When the cap is hit, text counts as done only if its last code point was just sent.
            return text != null && offset == text.length();
        }
    }

    /**
     * Immutable snapshot published through latest for readers on any thread.
     */
    public static final class Frame {
        /** Null in a final frame when no snapshot was taken before. */
        public final VTermCells cells;
        public final VTermBridge.State terminal;
        public final Phase phase; public final Integer exitCode; public final String error;
        public final HistoryStore.Bounds history; public final long output;
        public final ClearMode clearMode; public final long clearSerial;
        /** Hidden primary screen while the alternate screen is current in KEEP mode, otherwise null. */
        public final VTermCells primary; public final int primaryRows;
        /** Absolute row of live row 0 in the composite History surface. */
        public final long liveStart;

        Frame(VTermCells cells, VTermBridge.State terminal, Phase phase, Integer exitCode,
                String error, HistoryStore.Bounds history, long output) {
            // Defaults to STRICT, a clear serial of 0 and no primary screen.
            this(cells, terminal, phase, exitCode, error, history, output,
                    ClearMode.STRICT, 0, null);
        }

        Frame(VTermCells cells, VTermBridge.State terminal, Phase phase, Integer exitCode,
                String error, HistoryStore.Bounds history, long output, ClearMode clearMode,
                long clearSerial, VTermCells primary) {
            this.cells = cells; this.terminal = terminal; this.phase = phase;
            this.exitCode = exitCode; this.error = error; this.history = history;
            this.output = output; this.clearMode = clearMode;
            this.clearSerial = clearSerial; this.primary = primary;
            primaryRows = primary == null ? 0 : primary.usedRows();
            // With history ending at 1000 and 30 used primary rows, live row 0 is absolute row
            // 1030.
            liveStart = history.end + primaryRows;
        }
    }
}
