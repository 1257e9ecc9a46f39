/*
 * Holds fixed string constants for the module's name, status and design-record path; it cannot be
 * instantiated.
 */
package com.brivero.next.coreterminal;

public final class CoreTerminalModule {
    public static final String SPEC = "docs/adr/ADR-0001-terminal-emulator.md";
    public static final String STATUS = "disk-history";
    public static final String NAME = "core-terminal";

    private CoreTerminalModule() {
    }
}
