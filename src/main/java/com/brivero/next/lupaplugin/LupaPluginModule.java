/*
 * Holds constant name, status and spec-path strings for the lupa-plugin module, and the class
 * cannot be instantiated.
 */
package com.brivero.next.lupaplugin;

public final class LupaPluginModule {
    public static final String NAME = "lupa-plugin";
    public static final String STATUS = "skeleton";
    public static final String SPEC = "docs/spec/lupa-events.md";

    private LupaPluginModule() {}
}
