package com.brivero.next.graphicsdisplaycore;

public final class R {
    private R() {}
}
