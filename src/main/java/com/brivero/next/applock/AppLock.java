/*
 * Owns the single process-wide lock: it opens the credential store, keeps an AppLockPolicy for
 * visibility and unlock state, and relocks when a screen-off broadcast arrives. Activities report
 * start and stop, while unlock and configured carry a generation number taken earlier, so the
 * policy can refuse results from before a relock. Each state change posts to the main thread,
 * where a snapshot of the registered listeners is run. worker is a single daemon thread for store
 * work, and main brings results back to the UI thread.
 */
package com.brivero.next.applock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Process-wide lock owner; locks again whenever the screen turns off. */
public final class AppLock implements AppLockControl {
    private static AppLock instance;
    /**
     * Holds the application context, so the singleton never keeps an activity alive.
     */
    public static synchronized AppLock get(Context context) {
        if (instance == null) instance = new AppLock(context.getApplicationContext());
        return instance;
    }

    final AppLockStore store;
    private final AppLockPolicy policy;
    final ExecutorService worker = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "Brivero-app-lock");
        thread.setDaemon(true);
        return thread;
    });
    final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> listeners = new HashSet<>();
    private String requested;

    private AppLock(Context context) {
        AppLockStore opened = null;
        // If the store cannot be opened, store stays null: enabled then reports true, unlock
        // returns early so the app stays locked, and error reports LOCK_STORAGE_UNAVAILABLE.
        try { opened = new AppLockStore(new File(context.getFilesDir(), "app-lock/credentials.properties")); }
        catch (IOException ignored) { opened = null; }
        store = opened;
        policy = new AppLockPolicy(enabled());
        BroadcastReceiver screenOff = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { lock(); }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(screenOff, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(screenOff, filter);
    }

    @Override public boolean enabled() { return store == null || store.enabled(); }
    @Override public boolean unlocked() { return !enabled() || policy.authorized(); }
    @Override public boolean biometric() { return store != null && store.biometric(); }
    @Override public String credentialKind() {
        return store == null ? "unavailable" : !store.enabled() ? "none" : store.kind().name().toLowerCase(Locale.ROOT);
    }
    @Override public String error() { return store == null ? "LOCK_STORAGE_UNAVAILABLE" : ""; }
    long generation() { return policy.generation(); }
    synchronized void listen(Runnable listener) { listeners.add(listener); }
    synchronized void unlisten(Runnable listener) { listeners.remove(listener); }
    void started(Activity activity) { policy.start(activity); }
    /**
     * A configuration change is passed through so that a rotation does not count as leaving the
     * app and relocking it.
     */
    void stopped(Activity activity) { policy.stop(activity, activity.isChangingConfigurations()); changed(); }
    @Override public synchronized void lock() { policy.lock(); changed(); }

    synchronized void unlock(AppLockStore.Proof proof, long generation) {
        if (store == null) return;
        // The store accepts the proof only inside policy.unlock, after the generation and
        // visibility checks pass, so a proof issued before a relock is never applied.
        if (policy.unlock(generation, () -> store.accept(proof))) changed();
    }

    synchronized void configured(long generation) { policy.configured(enabled(), generation); changed(); }
    private void changed() {
        // Listeners run on the main thread from a copy taken under the lock, so a listener may
        // call listen or unlisten without disturbing the loop.
        main.post(() -> {
            Runnable[] copied;
            synchronized (AppLock.this) { copied = listeners.toArray(new Runnable[0]); }
            for (Runnable listener : copied) listener.run();
        });
    }
    @Override public synchronized void request(String action) { requested = action; }
    /**
     * Returns the pending action once and clears it; later calls return null until request is
     * called again.
     */
    public synchronized String takeRequest() { String action = requested; requested = null; return action; }
}
