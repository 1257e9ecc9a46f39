/*
 * Holds constant name, status and spec-path strings for the network-builder module, and the class
 * cannot be instantiated.
 */
package com.brivero.next.networkbuilder;

public final class NetworkBuilderModule {
    public static final String NAME = "network-builder";
    public static final String STATUS = "ported (tests)";
    public static final String SPEC = "docs/spec/pc-client-b4-4.md";

    private NetworkBuilderModule() {}
}
