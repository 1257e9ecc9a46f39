package com.brivero.next;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brivero.next";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 49;
    public static final String VERSION_NAME = "2.0.0-b4.5";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
