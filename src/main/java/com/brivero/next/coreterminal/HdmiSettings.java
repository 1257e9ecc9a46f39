/*
 * Holds the persisted on/off auto-takeover flag and the latest HDMI state snapshot published by
 * the controller. The fields are volatile so readers on other threads see the newest values, while
 * writes to storage are serialised by set.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.Objects;

/** Thread-safe persistent HDMI settings plus the latest observed HDMI lifecycle snapshot. */
public final class HdmiSettings {
    public static final String KEY = "hdmi.auto_takeover";
    public static final String USAGE = "gxm hdmi auto-takeover on|off|status [--json]";

    public static final class State {
        /**
         * Initial snapshot, used before anything is published.
         */
        public static final State WATCHING = new State("watching", "", "none", "", "", 0, 0);
        public final String phase;
        public final String display;
        public final String protection;
        public final String evidence;
        public final String lastEvent;
        public final int rows;
        public final int columns;

        public State(String phase, String display, String protection, String evidence, String lastEvent,
                int rows, int columns) {
            this.phase = phase;
            this.display = display;
            this.protection = protection;
            this.evidence = evidence;
            this.lastEvent = lastEvent;
            this.rows = rows;
            this.columns = columns;
        }
    }

    private final TerminalSettings.Storage storage;
    private volatile boolean enabled;
    private volatile boolean capable;
    private volatile State state = State.WATCHING;

    public HdmiSettings(TerminalSettings.Storage storage) throws IOException {
        this.storage = Objects.requireNonNull(storage);
        String value = storage.read();
        // A missing saved value means on; anything other than on or off fails construction.
        if (value != null && !value.equals("on") && !value.equals("off"))
            throw new IOException("invalid saved hdmi setting");
        enabled = value == null || value.equals("on");
    }

    public boolean enabled() { return enabled; }

    public synchronized boolean set(boolean value) throws IOException {
        // Storage is written before the field, so a failed write throws and leaves enabled as it
        // was.
        if (value != enabled) {
            storage.write(value ? "on" : "off");
            enabled = value;
        }
        return enabled;
    }

    public State state() { return state; }
    public void publish(State value) {
        state = value;
        // capable turns true the first time a snapshot names a display and is never reset.
        if (!value.display.isEmpty()) capable = true;
    }
    public String capable() { return capable ? "yes" : "unknown"; }
}
