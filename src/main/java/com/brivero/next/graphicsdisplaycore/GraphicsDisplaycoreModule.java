/*
 * Holds constant name, status and spec-path strings for the graphics-displaycore module, and its
 * private constructor blocks instances.
 */
package com.brivero.next.graphicsdisplaycore;

public final class GraphicsDisplaycoreModule {
    public static final String NAME = "graphics-displaycore";
    public static final String STATUS = "skeleton";
    public static final String SPEC = "docs/spec/display-core.md";

    private GraphicsDisplaycoreModule() {}
}
