/*
 * Holds constant name, status and spec strings for the media module, where SPEC is a sentence of
 * text rather than a docs path.
 */
package com.brivero.next.media;

public final class MediaModule {
    public static final String NAME = "media";
    public static final String STATUS = "skeleton";
    public static final String SPEC = "brak spec (transport potwierdzony w legacy; spec do napisania przed portem)";

    private MediaModule() {}
}
