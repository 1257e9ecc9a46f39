/*
 * Holds constant name, status and spec-path strings for the hdmi module, and the class cannot be
 * instantiated.
 */
package com.brivero.next.hdmi;

public final class HdmiModule {
    public static final String NAME = "hdmi";
    public static final String STATUS = "skeleton";
    public static final String SPEC = "docs/spec/hdmi-state-machine.md";

    private HdmiModule() {}
}
