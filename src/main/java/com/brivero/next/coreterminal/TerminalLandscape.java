/*
 * Exposes the saved landscape policy, whose reads and writes go through TerminalModes and so obey
 * its advanced lock, together with the latest hardware and layout snapshot. Each snapshot is an
 * immutable State swapped into a volatile field, so a reader on another thread sees one consistent
 * set of values. The static landscape method decides the layout from mode, keyboard and HDMI.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;

/** Persisted automatic/always/never landscape layout policy. */
public final class TerminalLandscape {
    public static final String KEY = "terminal.landscape";
    /**
     * NORMAL_USAGE leaves out on, which TerminalModes accepts only while unlocked.
     */
    public static final String NORMAL_USAGE = "gxm term landscape auto|off|status [--json]";
    public static final String USAGE = "gxm term landscape auto|on|off|status [--json]";

    public enum Mode {
        AUTO("auto"), ON("on"), OFF("off");

        public final String id;

        Mode(String id) { this.id = id; }

        public static Mode parse(String value) {
            // Matching is exact and lowercase: "AUTO", an empty string or null all throw.
            for (Mode mode : values()) if (mode.id.equals(value)) return mode;
            throw new IllegalArgumentException("landscape must be auto, on or off");
        }
    }

    public static final class State {
        public final boolean keyboard;
        public final boolean mouse;
        public final boolean active;
        public final boolean hdmi;
        public final int width;
        public final int height;
        public final int rows;
        public final int columns;

        State(boolean keyboard, boolean mouse, boolean active, int width, int height,
                int rows, int columns, boolean hdmi) {
            this.keyboard = keyboard;
            this.mouse = mouse;
            this.active = active;
            this.hdmi = hdmi;
            this.width = width;
            this.height = height;
            this.rows = rows;
            this.columns = columns;
        }
    }

    private final TerminalModes modes;
    /**
     * Stays all false and zero until the first publish.
     */
    private volatile State state = new State(false, false, false, 0, 0, 0, 0, false);

    public TerminalLandscape(TerminalSettings.Storage landscape, TerminalSettings.Storage legacy) throws IOException {
        modes = new TerminalModes(landscape, legacy);
    }

    public TerminalLandscape(TerminalSettings.Storage storage) throws IOException {
        this(storage, null);
    }

    TerminalModes modes() { return modes; }

    public Mode get() { return modes.get().landscape; }

    public State state() { return state; }

    void publish(boolean keyboard, boolean mouse, boolean active, int width,
            int height, int rows, int columns, boolean hdmi) {
        State current = state;
        // When nothing changed, no new State is created and the current one stays in place.
        if (current.keyboard == keyboard && current.mouse == mouse && current.active == active
                && current.width == width && current.height == height
                && current.rows == rows && current.columns == columns && current.hdmi == hdmi) return;
        state = new State(keyboard, mouse, active, width, height, rows, columns, hdmi);
    }

    /**
     * Throws TerminalModes.Locked for ON while locked; otherwise returns the mode now stored.
     */
    public Mode set(Mode mode) throws IOException { return modes.setLandscape(mode); }

    /**
     * An active HDMI output always disables landscape; otherwise ON forces it and
     * AUTO follows the hardware keyboard.
     */
    public static boolean landscape(Mode mode, boolean keyboard, boolean hdmi) {
        // ON with HDMI gives false, AUTO without a keyboard gives false, and AUTO with a keyboard
        // gives true; && binds tighter than ||.
        if (hdmi) return false;
        return mode == Mode.ON || mode == Mode.AUTO && keyboard;
    }
}
