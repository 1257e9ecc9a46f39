/*
 * Buffers bytes bound for a PtySession in a fixed-size circular byte array. write accepts the
 * bytes, and drainTo passes them to the session under a byte budget for each call. head marks the
 * oldest pending byte, and size counts the pending bytes.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.Objects;

/** Bounded PTY input queue.  All method calls must stay on the owner thread. */
public final class PtyWriteQueue implements VTermBridge.Output {
    private final byte[] buffer;
    /**
     * The owner is captured in the constructor, so the queue must be built on the worker thread
     * that will use it.
     */
    private final Thread owner = Thread.currentThread();
    private int head;
    private int size;

    public PtyWriteQueue(int capacity) {
        if (capacity < 1 || capacity > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("queue capacity");
        }
        buffer = new byte[capacity];
    }

    @Override
    public void write(byte[] bytes) {
        checkThread();
        Objects.requireNonNull(bytes, "bytes");
        // The whole array is rejected rather than partly stored, so a write is all-or-nothing.
        if (bytes.length > buffer.length - size) {
            throw new IllegalStateException("PTY output queue is full");
        }
        // For example, with capacity 8, head 6 and size 1, start is 7. A 3-byte write copies 1
        // byte to index 7 and 2 bytes to index 0.
        int start = (head + size) % buffer.length;
        int first = Math.min(bytes.length, buffer.length - start);
        System.arraycopy(bytes, 0, buffer, start, first);
        System.arraycopy(bytes, first, buffer, 0, bytes.length - first);
        size += bytes.length;
    }

    public int drainTo(PtySession session, int maxBytes) throws IOException {
        checkThread();
        Objects.requireNonNull(session, "pty");
        if (maxBytes < 1) {
            throw new IllegalArgumentException("positive write budget required");
        }
        int total = 0;
        while (size > 0 && total < maxBytes) {
            // chunk stops at the end of the array so that session.write gets a contiguous slice.
            // The wrapped part goes out on the next pass of the loop.
            int chunk = Math.min(Math.min(size, buffer.length - head), maxBytes - total);
            int written = session.write(buffer, head, chunk);
            head = (head + written) % buffer.length;
            size -= written;
            total += written;
            // A short write means the PTY takes no more for now, so draining stops and the rest
            // stays queued.
            if (written < chunk) {
                break;
            }
        }
        return total;
    }

    public int pendingBytes() {
        checkThread();
        return size;
    }

    public int remainingCapacity() {
        checkThread();
        return buffer.length - size;
    }

    private void checkThread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("PTY queue belongs to its worker thread");
        }
    }
}
