package com.brivero.next.lupaplugin;

public final class R {
    private R() {}
}
