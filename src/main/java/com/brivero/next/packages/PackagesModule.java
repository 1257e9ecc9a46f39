/*
 * Holds constant strings naming the packages module, its status label and the path of its spec
 * document.
 */
package com.brivero.next.packages;

public final class PackagesModule {
    public static final String NAME = "packages";
    public static final String STATUS = "starter";
    public static final String SPEC = "docs/spec/recipe-v2.md";

    private PackagesModule() {}
}
