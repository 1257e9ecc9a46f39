/*
 * Wraps one native libvterm instance, created from a row and column count, and lets the
 * constructing thread drive it. Each input method checks its arguments, then runs a native call
 * through invoke, which marks the instance as busy. During that call the native side calls the
 * private on* methods, which forward to the Output and Listener. A callback that re-enters, a call
 * from another thread, or any exception from an operation is refused or recorded. After a failure
 * every method but close throws, so close is the only way out. state and cells read the screen
 * outside any callback; close frees the handle once and leaves later calls refused.
 */
package com.brivero.next.coreterminal;

import java.util.Objects;

/** Thread-confined bridge to a libvterm screen instance. */
public final class VTermBridge implements AutoCloseable {
    /** The libvterm version. */
    public static final String VERSION = "0.3.3";
    /** xterm-compatible modifier mask. */
    public static final int MOD_SHIFT = 0x01, MOD_ALT = 0x02, MOD_CTRL = 0x04;
    /** Property identifiers reported to {@link Listener#onProperty} and {@link Listener#onStringProperty}. */
    public static final int PROP_CURSOR_VISIBLE = 1, PROP_CURSOR_BLINK = 2,
            PROP_ALT_SCREEN = 3, PROP_TITLE = 4, PROP_ICON_NAME = 5, PROP_REVERSE = 6,
            PROP_CURSOR_SHAPE = 7, PROP_MOUSE = 8, PROP_FOCUS_REPORT = 9;

    static { System.loadLibrary("brivero-vterm"); }

    /** Receives the bytes the terminal writes back. */
    @FunctionalInterface
    public interface Output { void write(byte[] bytes); }

    /**
     * All callbacks run synchronously on the owner thread while a bridge operation is executing.
     * The callback must not call back into this instance.
     */
    public interface Listener {
        default void onDamage(int startRow, int endRow, int startColumn, int endColumn) {}
        default void onMove(int destinationStartRow, int destinationEndRow,
                            int destinationStartColumn, int destinationEndColumn,
                            int sourceStartRow, int sourceStartColumn) {}
        default void onCursor(int row, int column, int previousRow, int previousColumn,
                              boolean visible) {}
        default void onProperty(int property, int value) {}
        default void onStringProperty(int property, byte[] value, boolean initial, boolean finalPart) {}
        default void onBell() {}
        default void onResize(int rows, int columns) {}
        /**
         * The row comes from the bridge, built from the native packed ints as one row of the
         * current width.
         */
        default void onScrollbackPush(VTermCells row) {}
        /** Returns a single row of the given width, or null when none is available. */
        default VTermCells onScrollbackPop(int columns) { return null; }
        default void onScrollbackClear() {}
        /** Called before the display is erased; cells may be null. */
        default void onBeforeEraseDisplay(boolean alternate, boolean selective, VTermCells cells) {}
    }

    /**
     * Each value is passed as the first argument of native command 2; function keys use 256 plus
     * their number on the same command, so they never collide with these 1 to 14.
     */
    public enum Key {
        ENTER(1), TAB(2), BACKSPACE(3), ESCAPE(4), UP(5), DOWN(6), LEFT(7), RIGHT(8),
        INSERT(9), DELETE(10), HOME(11), END(12), PAGE_UP(13), PAGE_DOWN(14);
        final int value;
        Key(int value) { this.value = value; }
    }

    /**
     * Snapshot decoded from the int array returned by nativeState; boolean fields are true for any
     * nonzero entry.
     */
    public static final class State {
        public final int rows, columns, cursorRow, cursorColumn;
        public final boolean cursorVisible, cursorBlink, alternateScreen, reverse,
                focusReporting;
        public final int cursorShape;
        public final int mouseMode;

        /**
         * Reads a fixed order of at least eleven ints, ending with focus reporting at index 10.
         */
        State(int[] encoded) {
            rows = encoded[0]; columns = encoded[1];
            cursorRow = encoded[2]; cursorColumn = encoded[3];
            cursorVisible = encoded[4] != 0; cursorBlink = encoded[5] != 0;
            alternateScreen = encoded[6] != 0; reverse = encoded[7] != 0;
            cursorShape = encoded[8]; mouseMode = encoded[9];
            focusReporting = encoded[10] != 0;
        }
    }

    private final Output output; private final Listener listener;
    /**
     * The thread that constructs the bridge becomes its owner; checkThread compares every later
     * call against it.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * A handle of zero means closed; active is true only while invoke runs an operation; failed,
     * once set, stays set for the life of the instance.
     */
    private long handle; private boolean active, failed;

    /**
     * The size is checked before any native memory is created, so a rejected size leaves nothing
     * to free.
     */
    public VTermBridge(int rows, int columns, Output output, Listener listener) {
        checkSize(rows, columns);
        this.output = Objects.requireNonNull(output, "output");
        this.listener = Objects.requireNonNull(listener, "listener");
        handle = nativeCreate(rows, columns);
    }

    public void feed(byte[] input, int offset, int length) {
        Objects.requireNonNull(input, "bytes");
        // Written as offset > length of array minus length to avoid overflow in offset plus
        // length; for a 10-byte array, offset 8 with length 3 gives 8 > 7 and throws.
        if (offset < 0 || length < 0 || offset > input.length - length) {
            throw new IndexOutOfBoundsException("input slice");
        }
        invoke(() -> nativeFeed(handle, input, offset, length));
    }

    public void resize(int rows, int columns) {
        checkSize(rows, columns);
        invoke(() -> nativeCommand(handle, 0, rows, columns));
    }

    public void reset(boolean hard) {
        invoke(() -> nativeCommand(handle, 1, hard ? 1 : 0, 0));
    }

    public void key(Key key, int modifiers) {
        Objects.requireNonNull(key, "key");
        checkModifiers(modifiers);
        invoke(() -> nativeCommand(handle, 2, key.value, modifiers));
    }

    public void functionKey(int number, int modifiers) {
        // Function key n is sent as 256 + n, so F1 becomes 257 and F12 becomes 268.
        if (number < 1 || number > 12) throw new IllegalArgumentException("function key 1..12");
        checkModifiers(modifiers);
        invoke(() -> nativeCommand(handle, 2, 256 + number, modifiers));
    }

    public void codePoint(int codePoint, int modifiers) {
        // Only Unicode scalar values pass: U+1F600 is accepted, while a lone surrogate such as
        // 0xD83D or anything above 0x10FFFF is rejected.
        if (codePoint < 0 || codePoint > 0x10ffff ||
                (codePoint >= 0xd800 && codePoint <= 0xdfff)) {
            throw new IllegalArgumentException("Unicode scalar required");
        }
        checkModifiers(modifiers);
        invoke(() -> nativeCommand(handle, 3, codePoint, modifiers));
    }

    public void pasteBoundary(boolean begin) {
        invoke(() -> nativeCommand(handle, 4, begin ? 1 : 0, 0));
    }

    public void focus(boolean focused) {
        invoke(() -> nativeCommand(handle, 5, focused ? 1 : 0, 0));
    }

    public State state() {
        requireReady();
        return new State(nativeState(handle));
    }

    public VTermCells cells(int firstRow, int endRow, int firstColumn, int endColumn) {
        requireReady();
        // The state call repeats the readiness checks and supplies the current screen size that
        // bounds the rectangle.
        State state = state();
        // Rows and columns are half-open ranges that must be non-empty; on a 24-row screen, rows 0
        // to 24 is valid but 24 to 24 or 0 to 25 throws.
        if (firstRow < 0 || endRow <= firstRow || endRow > state.rows || firstColumn < 0 ||
                endColumn <= firstColumn || endColumn > state.columns) {
            throw new IndexOutOfBoundsException("screen rectangle");
        }
        // The result size is end minus first, so rows 2 to 5 by columns 0 to 80 gives a 3 by 80
        // block.
        return new VTermCells(endRow - firstRow, endColumn - firstColumn,
            nativeCells(handle, firstRow, endRow, firstColumn, endColumn, false));
    }

    public VTermCells primaryCells() {
        // Readiness is checked only through state; the copy always covers the full current size
        // with the primary flag set.
        State state = state();
        return new VTermCells(state.rows, state.columns,
            nativeCells(handle, 0, state.rows, 0, state.columns, true));
    }

    /**
     * Close skips the failed check so a failed instance can still be freed, refuses while a
     * callback runs, and is a no-op once the handle is zero.
     */
    @Override public void close() {
        checkThread();
        if (active) throw new IllegalStateException("cannot close libvterm from its callback");
        if (handle == 0) return;
        // The field is cleared before nativeFree so no later call can reach the freed handle.
        long instance = handle; handle = 0; nativeFree(instance);
    }

    static void checkSize(int rows, int columns) {
        // The cell product is computed as a long; 512 by 512 is exactly 262144 and passes, 513 by
        // 512 throws.
        if (rows < 1 || columns < 1 || rows > 4096 || columns > 4096 ||
                (long) rows * columns > 262_144) {
            throw new IllegalArgumentException("screen: dimensions 1..4096, at most 262144 cells");
        }
    }

    private static void checkModifiers(int modifiers) {
        // Only the three mask bits may be set, so 5 (shift plus control) passes and 8 throws.
        if ((modifiers & ~7) != 0) throw new IllegalArgumentException("key modifiers");
    }

    private void checkThread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("libvterm belongs to its worker thread");
        }
    }

    private void requireReady() {
        checkThread();
        if (handle == 0) throw new IllegalStateException("libvterm is closed");
        if (active) throw new IllegalStateException("cannot reenter libvterm from its callback");
        if (failed) throw new IllegalStateException("libvterm callback/operation failed; close this instance");
    }

    /**
     * Setting active makes any re-entrant call from a listener fail in requireReady; catching
     * RuntimeException and Error marks the instance failed before rethrowing, and finally clears
     * active on every path.
     */
    private void invoke(Runnable operation) {
        requireReady(); active = true;
        try { operation.run(); } catch (RuntimeException | Error error) {
            failed = true; throw error;
        } finally { active = false; }
    }

    // Called from native code.
    @SuppressWarnings("unused")
    private void onOutput(byte[] bytes) { output.write(bytes); }
    @SuppressWarnings("unused")
    private void onDamage(int startRow, int endRow, int startColumn, int endColumn) {
        listener.onDamage(startRow, endRow, startColumn, endColumn);
    }
    @SuppressWarnings("unused")
    private void onMove(int destinationStartRow, int destinationEndRow,
                        int destinationStartColumn, int destinationEndColumn,
                        int sourceStartRow, int sourceStartColumn) {
        listener.onMove(destinationStartRow, destinationEndRow, destinationStartColumn,
            destinationEndColumn, sourceStartRow, sourceStartColumn);
    }
    @SuppressWarnings("unused")
    private void onCursor(int row, int column, int previousRow, int previousColumn,
                          boolean visible) {
        listener.onCursor(row, column, previousRow, previousColumn, visible);
    }
    @SuppressWarnings("unused") private void onProperty(int property, int value) {
        listener.onProperty(property, value);
    }
    @SuppressWarnings("unused")
    private void onStringProperty(int property, byte[] value, boolean initial, boolean finalPart) {
        listener.onStringProperty(property, value, initial, finalPart);
    }
    @SuppressWarnings("unused") private void onBell() { listener.onBell(); }
    @SuppressWarnings("unused") private void onResize(int rows, int columns) {
        listener.onResize(rows, columns);
    }
    @SuppressWarnings("unused") private void onScrollbackPush(int columns, int[] packed) {
        listener.onScrollbackPush(new VTermCells(1, columns, packed));
    }
    /**
     * The listener's row must be exactly one row of the requested width; a copy of its ints is
     * returned so the native side never shares the listener's array.
     */
    @SuppressWarnings("unused") private int[] onScrollbackPop(int columns) {
        VTermCells row = listener.onScrollbackPop(columns);
        if (row == null) return null;
        if (row.rows != 1 || row.columns != columns) {
            throw new IllegalArgumentException("scrollback row geometry");
        }
        return row.copyPacked();
    }
    @SuppressWarnings("unused") private void onScrollbackClear() {
        listener.onScrollbackClear();
    }
    /**
     * A null packed array is passed on as null cells, as the Listener contract allows.
     */
    @SuppressWarnings("unused")
    private void onBeforeEraseDisplay(int rows, int columns, boolean alternate, boolean selective,
                                      int[] packed) {
        listener.onBeforeEraseDisplay(alternate, selective,
            packed == null ? null : new VTermCells(rows, columns, packed));
    }

    /**
     * Each native method except nativeCreate takes the handle that nativeCreate returned.
     */
    private native long nativeCreate(int rows, int columns);
    private native void nativeFree(long handle);
    private native void nativeFeed(long handle, byte[] input, int offset, int length);
    private native void nativeCommand(long handle, int command, int argument0, int argument1);
    private native int[] nativeState(long handle);
    private native int[] nativeCells(long handle, int firstRow, int endRow, int firstColumn,
                                     int endColumn, boolean primary);
}
