package com.brivero.next.media;

public final class R {
    private R() {}
}
