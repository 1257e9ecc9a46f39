package com.brivero.next.packages;

import android.content.Context;

import java.io.File;

/** Runs the APK-bundled starter install on a background thread and reports its state asynchronously. */
public final class StarterBootstrap implements AutoCloseable {
    public static final class State {
        public final StarterInstaller.Phase phase;
        public final long done;
        public final long total;
        public final String error;

        State(StarterInstaller.Phase phase, long done, long total, String error) {
            this.phase = phase;
            this.done = done;
            this.total = total;
            this.error = error;
        }

        public boolean ready() { return phase == StarterInstaller.Phase.READY; }
        public boolean running() { return !ready() && phase != StarterInstaller.Phase.FAILED; }
    }

    private final Context context;
    /**
     * Starts as READING, so running() reports true even before start() has been called.
     */
    private volatile State state = new State(StarterInstaller.Phase.READING, 0, 0, null);
    private Thread worker;
    private boolean closed;

    public StarterBootstrap(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Returns the latest reported state without taking the lock. */
    public State state() { return state; }

    /** Starts at most one install; retry calls after close or completion are ignored. */
    public synchronized void start() {
        // A READY state makes later calls no-ops, while FAILED allows a retry with a fresh worker.
        if (closed || (worker != null && worker.isAlive()) || state.ready()) return;
        state = new State(StarterInstaller.Phase.READING, 0, 0, null);
        worker = new Thread(() -> {
            try {
                // The application context outlives the caller, so the worker may keep using it.
                new StarterInstaller(context.getFilesDir(),
                        new File(context.getApplicationInfo().nativeLibraryDir),
                        path -> context.getAssets().open(path), (phase, done, total) ->
                        state = new State(phase, done, total, null)).install();
            } catch (Exception error) {
                // Keeps the last reported byte counts so the failure shows how far it got; the
                // message may be null.
                state = new State(StarterInstaller.Phase.FAILED, state.done, state.total, error.getMessage());
            }
        }, "Brivero-starter");
        worker.start();
    }

    /** Interrupts the worker and permanently prevents a future retry. */
    @Override
    public synchronized void close() {
        // The flag stays set, so start() can never spawn another worker after close.
        closed = true;
        if (worker != null) worker.interrupt();
    }
}
