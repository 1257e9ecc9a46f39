/*
 * Keeps both settings in one storage record of the form "1 locked|unlocked <mode id>", which is
 * parsed and checked at construction. State is an immutable pair held in a volatile field for
 * readers. Both setters are synchronized and go through save, which writes only on change.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.Objects;

/**
 * Persisted advanced-mode lock together with the landscape mode.
 *
 * <p>Without a saved record the legacy landscape value is migrated; ON is only
 * allowed while unlocked and falls back to AUTO otherwise.</p>
 */
final class TerminalModes {
    static final String KEY = "application.advanced";
    static final String USAGE = "gxm advanced unlock|lock|status [--json]";

    /**
     * An IOException subclass, so callers of the setters handle a lock refusal on the same path as
     * storage failures.
     */
    static final class Locked extends IOException {
        Locked() { super("ADVANCED_MODE_LOCKED"); }
    }

    static final class State {
        final boolean unlocked;
        final TerminalLandscape.Mode landscape;

        State(boolean unlocked, TerminalLandscape.Mode landscape) {
            this.unlocked = unlocked;
            this.landscape = landscape;
        }
    }

    private final TerminalSettings.Storage storage;
    private volatile State state;

    TerminalModes(TerminalSettings.Storage storage, TerminalSettings.Storage legacy) throws IOException {
        this.storage = Objects.requireNonNull(storage);
        String value = storage.read();
        try {
            if (value == null) {
                String legacyValue = legacy == null ? null : legacy.read();
                TerminalLandscape.Mode landscape = legacyValue == null
                        ? TerminalLandscape.Mode.AUTO : TerminalLandscape.Mode.parse(legacyValue);
                // A migrated record always starts locked, so a legacy ON becomes AUTO.
                state = new State(false, landscape == TerminalLandscape.Mode.ON
                        ? TerminalLandscape.Mode.AUTO : landscape);
            } else {
                // The -1 limit keeps trailing empty fields: "1 locked " splits into "1", "locked"
                // and "", and the empty mode then fails parse.
                String[] parts = value.split(" ", -1);
                if (parts.length != 3 || !parts[0].equals("1")
                        || !parts[1].equals("locked") && !parts[1].equals("unlocked"))
                    throw new IllegalArgumentException("mode record");
                boolean unlocked = parts[1].equals("unlocked");
                TerminalLandscape.Mode landscape = TerminalLandscape.Mode.parse(parts[2]);
                // A saved record that is both locked and ON is treated as invalid.
                if (!unlocked && landscape == TerminalLandscape.Mode.ON)
                    throw new IllegalArgumentException("locked override");
                state = new State(unlocked, landscape);
            }
        } catch (IllegalArgumentException invalid) {
            throw new IOException("invalid saved application modes", invalid);
        }
    }

    State get() { return state; }

    synchronized State setUnlocked(boolean unlocked) throws IOException {
        TerminalLandscape.Mode landscape = state.landscape;
        // Locking demotes ON to AUTO, which keeps "locked and ON" from ever being saved.
        if (!unlocked && landscape == TerminalLandscape.Mode.ON) landscape = TerminalLandscape.Mode.AUTO;
        return save(new State(unlocked, landscape));
    }

    synchronized TerminalLandscape.Mode setLandscape(TerminalLandscape.Mode landscape) throws IOException {
        Objects.requireNonNull(landscape);
        if (landscape == TerminalLandscape.Mode.ON && !state.unlocked) throw new Locked();
        return save(new State(state.unlocked, landscape)).landscape;
    }

    private State save(State next) throws IOException {
        // Nothing is written when nothing changed; the write comes before the assignment, so a
        // failed write leaves state unchanged.
        if (state.unlocked == next.unlocked && state.landscape == next.landscape) return state;
        storage.write("1 " + (next.unlocked ? "unlocked" : "locked") + " " + next.landscape.id);
        state = next;
        return next;
    }
}
