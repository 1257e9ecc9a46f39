/*
 * Runs an action repeatedly while a key is held, first after 400 ms and then every intervalMs,
 * through a scheduler the caller supplies.
 */
package com.brivero.next.coreterminal;

/** Repeats an action while a key is held, after an initial delay. */
final class KeyRepeat {
    interface Clock {
        void schedule(Runnable task, long delay);
        void remove(Runnable task);
    }

    private final Clock clock;
    private Runnable tick;
    private long generation;
    private boolean pressed, repeated;

    KeyRepeat(Clock clock) { this.clock = clock; }

    void down(int intervalMs, Runnable action) {
        cancel(); pressed = true; repeated = false;
        // An interval of 0 records the press without repeating.
        if (intervalMs == 0) return;
        // The captured generation makes ticks from an earlier press do nothing once cancel has
        // bumped the counter.
        long accepted = generation;
        tick = () -> {
            if (!pressed || generation != accepted) return;
            repeated = true; action.run();
            if (pressed && generation == accepted) clock.schedule(tick, intervalMs);
        };
        clock.schedule(tick, 400);
    }

    boolean up() {
        // True when the key was released before any repeat, that is, a plain press.
        boolean click = pressed && !repeated;
        cancel(); return click;
    }

    void cancel() {
        pressed = false; generation++;
        if (tick != null) clock.remove(tick); tick = null;
    }
}
