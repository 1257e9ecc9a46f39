package com.brivero.next.coreterminal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class PtySession implements AutoCloseable {
    static {
        System.loadLibrary("brivero-pty");
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(1L);

    private final long stableId = NEXT_ID.getAndIncrement();
    private final int processId;
    private int masterFd;
    private int childPid;
    private Integer exitCode;

    public PtySession(String[] argv, String[] environment, int rows, int columns) throws IOException {
        checkSize(rows, columns);
        Objects.requireNonNull(argv, "argv");
        Objects.requireNonNull(environment, "environment");
        if (argv.length == 0 || argv[0] == null || !argv[0].startsWith("/")) {
            throw new IllegalArgumentException("argv[0] must be an absolute executable path");
        }
        byte[][] nativeArgv = encode(argv, false);
        byte[][] nativeEnvironment = encode(environment, true);
        int[] descriptors = nativeCreate(nativeArgv, nativeEnvironment, rows, columns);
        masterFd = descriptors[0];
        childPid = descriptors[1];
        processId = descriptors[1];
    }

    public long stableId() {
        return stableId;
    }

    public int processId() {
        return processId;
    }

    public synchronized int read(byte[] buffer, int timeoutMs) throws IOException {
        requireOpen();
        Objects.requireNonNull(buffer, "buffer");
        if (buffer.length == 0 || timeoutMs < 0 || timeoutMs > 100) {
            throw new IllegalArgumentException("nonempty buffer and timeout 0..100 ms required");
        }
        return nativeRead(masterFd, buffer, timeoutMs);
    }

    public synchronized int write(byte[] buffer, int offset, int length) throws IOException {
        requireOpen();
        Objects.requireNonNull(buffer, "buffer");
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException("write slice outside buffer");
        }
        return length == 0 ? 0 : nativeWrite(masterFd, buffer, offset, length);
    }

    public synchronized void resize(int rows, int columns) throws IOException {
        requireOpen();
        checkSize(rows, columns);
        nativeResize(masterFd, rows, columns);
    }

    public synchronized Integer exitCode() throws IOException {
        if (childPid > 0) {
            int status = nativeWait(childPid);
            if (status >= 0) {
                exitCode = status;
                childPid = 0;
            }
        }
        return exitCode;
    }

    @Override
    public synchronized void close() throws IOException {
        if (masterFd < 0) {
            return;
        }
        int localFd = masterFd;
        int localPid = childPid;
        // Clear Java state before entering JNI.
        masterFd = -1;
        childPid = 0;
        int status = nativeClose(localFd, localPid);
        if (status >= 0) {
            exitCode = status;
        }
    }

    private void requireOpen() throws IOException {
        if (masterFd < 0) {
            throw new IOException("PTY is closed");
        }
    }

    private static void checkSize(int rows, int columns) {
        if (rows < 1 || rows > 65535 || columns < 1 || columns > 65535) {
            throw new IllegalArgumentException("rows and columns must be 1..65535");
        }
    }

    private static byte[][] encode(String[] strings, boolean environment) {
        byte[][] result = new byte[strings.length][];
        for (int i = 0; i < strings.length; i++) {
            String value = Objects.requireNonNull(strings[i], "null argument/environment entry");
            if (value.indexOf('\u0000') >= 0 || environment && value.indexOf('=') <= 0) {
                throw new IllegalArgumentException("NUL in argument or invalid environment entry");
            }
            result[i] = value.getBytes(StandardCharsets.UTF_8);
        }
        return result;
    }

    private static native int[] nativeCreate(byte[][] argv, byte[][] environment, int rows, int columns) throws IOException;

    private static native int nativeRead(int masterFd, byte[] buffer, int timeoutMs) throws IOException;

    private static native int nativeWrite(int masterFd, byte[] buffer, int offset, int length) throws IOException;

    private static native void nativeResize(int masterFd, int rows, int columns) throws IOException;

    private static native int nativeWait(int pid) throws IOException;

    private static native int nativeClose(int masterFd, int pid) throws IOException;
}
