/*
 * Tracks visible activities, whether the lock is enabled and unlocked, and a generation counter
 * that every lock or reconfiguration increments. unlock and configured compare the caller's
 * generation with the current one, so work started before a relock can neither unlock nor keep
 * authorization.
 */
package com.brivero.next.applock;

import java.util.HashSet;
import java.util.Set;

/** Pure lock state machine. */
final class AppLockPolicy {
    private final Set<Object> visible = new HashSet<>();
    private boolean enabled, unlocked;
    private long generation;

    AppLockPolicy(boolean enabled) { this.enabled = enabled; unlocked = !enabled; }
    synchronized boolean unlocked() { return !enabled || unlocked; }
    synchronized boolean authorized() { return enabled && unlocked; }
    synchronized long generation() { return generation; }
    synchronized void start(Object activity) { visible.add(activity); }
    synchronized void stop(Object activity, boolean changingConfiguration) {
        visible.remove(activity);
        // Relocks only when the last visible activity leaves and the stop is not caused by a
        // configuration change.
        if (visible.isEmpty() && !changingConfiguration) lock();
    }
    /** Relock and retire work issued before this point. */
    synchronized void lock() { unlocked = !enabled; generation++; }
    synchronized boolean unlock(long requestGeneration, Runnable accept) {
        if (generation != requestGeneration || visible.isEmpty()) return false;
        accept.run(); unlocked = true; return true;
    }
    synchronized void configured(boolean enabled, long fallbackGeneration) {
        boolean authorized = generation == fallbackGeneration && !visible.isEmpty()
                && (!this.enabled || unlocked);
        // Example: enabling the lock while it was disabled, with a matching generation and an
        // activity visible, gives authorized true because the old enabled was false, so the user
        // stays unlocked after setting a credential.
        this.enabled = enabled; generation++; unlocked = !enabled || authorized;
    }
}
