/*
 * Holds one app-wide PC tools update job and exposes its progress as an immutable State that other
 * threads poll. start checks that neither this job nor the UsbWriter is active, sets a preparing
 * state and launches PcToolsUpdateService. That service's worker then calls run, which recovers
 * any interrupted publish, downloads the bundle and publishes it into the folder, reporting stages
 * through a Progress callback. cancel only raises a flag, which the callback's check turns into a
 * CANCELLED failure.
 */
package com.brivero.next.usbwriter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public final class PcToolsUpdates implements PcToolsJobOwner {
    private static PcToolsUpdates instance;

    private final Context context;
    /**
     * Replaced whole on every change and never mutated, so readers always see a consistent
     * snapshot.
     */
    private volatile State state = new State("idle", "", "", "", 0, 8);
    private volatile boolean cancelled;
    private boolean openRequested;
    private String requestedBase = PcToolsBundle.DEFAULT_BASE;

    public static synchronized PcToolsUpdates get(Context context) {
        if (instance == null) instance = new PcToolsUpdates(context.getApplicationContext());
        return instance;
    }

    private PcToolsUpdates(Context context) { this.context = context; }

    @Override public State state() { return state; }

    @Override public synchronized void requestOpen(String base) throws IOException {
        PcToolsBundle.base(base);
        requestedBase = base;
        openRequested = true;
    }

    /**
     * Returns the requested base once, then null until requestOpen is called again.
     */
    public synchronized String takeOpen() {
        if (!openRequested) return null;
        openRequested = false;
        return requestedBase;
    }

    public synchronized void start(Uri folder, String base) throws IOException {
        // Holding the shared operation lock makes the busy check and the switch to preparing one
        // step relative to other code that holds the same lock.
        synchronized (UsbWriter.OPERATION_LOCK) {
            if (state.active() || UsbWriter.get(context).state().phase.active()) throw new PcToolsBundle.Failure("BUSY");
            PcToolsBundle.base(base);
            // Cleared here so a flag left by an earlier cancelled job cannot abort the new one.
            cancelled = false;
            state = new State("preparing", "", "", folder.toString(), 0, 8);
            try {
                context.startForegroundService(new Intent(context, PcToolsUpdateService.class)
                        .putExtra("folder", folder).putExtra("base", base));
            } catch (RuntimeException e) {
                fail("TOOLS_START_FAILED");
                throw new PcToolsBundle.Failure("TOOLS_START_FAILED");
            }
        }
    }

    public void remember(Uri folder) {
        context.getSharedPreferences("pc_tools_updates", Context.MODE_PRIVATE)
                .edit().putString("folder", folder.toString()).apply();
    }

    @Override public void startSaved(String base) throws IOException {
        String folder = context.getSharedPreferences("pc_tools_updates", Context.MODE_PRIVATE).getString("folder", null);
        if (folder == null) throw new PcToolsBundle.Failure("TOOLS_FOLDER_REQUIRED");
        start(Uri.parse(folder), base);
    }

    @Override public synchronized boolean cancel() {
        if (!state.active()) return false;
        cancelled = true;
        return true;
    }

    /**
     * Keeps release, destination and counts from the current state so a failure shows how far the
     * job got. CANCELLED maps to the cancelled phase and every other code to failed.
     */
    void fail(String code) {
        state = new State(code.equals("CANCELLED") ? "cancelled" : "failed", code, state.release, state.destination, state.completed, state.total);
    }

    void run(Uri folder, String base) {
        try {
            PcToolsBundle.Progress progress = new PcToolsBundle.Progress() {
                public void check() throws IOException { if (cancelled) throw new PcToolsBundle.Failure("CANCELLED"); }
                public void stage(String stage, int completed, int total) { state = new State(stage, "", state.release, state.destination, completed, total); }
            };
            PcToolsSafDirectory destination = new PcToolsSafDirectory(context.getContentResolver(), folder);
            File marker = new File(context.getFilesDir(), "usb-tools/transaction.properties");
            PcToolsPublisher publisher = new PcToolsPublisher(marker);
            // Runs before the download so that a transaction left in the marker file is resolved
            // before a new one begins.
            publisher.recover(destination);
            PcToolsBundle bundle = PcToolsBundle.download(base, PcToolsBundle::https, progress);
            state = new State("publishing", "", bundle.release, folder.toString(), 0, 8);
            publisher.publish(destination, bundle, progress);
        } catch (PcToolsBundle.Failure e) { fail(e.code); }
        catch (IOException | RuntimeException e) { fail("TOOLS_STORAGE_OR_NETWORK"); }
    }
}
