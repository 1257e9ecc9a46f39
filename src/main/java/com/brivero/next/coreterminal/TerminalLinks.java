/*
 * Holds the links on/off flag. It is loaded from storage once at construction, written back only
 * when it changes, and served through Supplier.get.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

/** Persisted on/off setting for terminal links. */
public final class TerminalLinks implements Supplier<Boolean> {
    public static final String KEY = "terminal.links";
    public static final String USAGE = "gxm term links on|off|status [--json]";

    private final TerminalSettings.Storage storage;
    private volatile boolean enabled;

    public TerminalLinks(TerminalSettings.Storage storage) throws IOException {
        this.storage = Objects.requireNonNull(storage);
        String value = storage.read();
        try {
            // A missing value means on; any saved value other than "on" or "off" makes
            // construction fail with an IOException.
            enabled = value == null || parse(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("invalid saved links setting", invalid);
        }
    }

    static boolean parse(String value) {
        if ("on".equals(value)) return true;
        if ("off".equals(value)) return false;
        throw new IllegalArgumentException("links must be on or off");
    }

    @Override public Boolean get() { return enabled; }

    public synchronized boolean set(boolean value) throws IOException {
        // The write comes before the field update, so a failed write throws and leaves the flag as
        // it was.
        if (value != enabled) {
            storage.write(value ? "on" : "off");
            enabled = value;
        }
        return enabled;
    }
}
