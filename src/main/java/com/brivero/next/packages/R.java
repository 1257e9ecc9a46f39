package com.brivero.next.packages;

public final class R {
    private R() {}
}
