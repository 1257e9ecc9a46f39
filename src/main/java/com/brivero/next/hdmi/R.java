package com.brivero.next.hdmi;

public final class R {
    private R() {}
}
