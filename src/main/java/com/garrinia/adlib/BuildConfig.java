package com.garrinia.adlib;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.garrinia.adlib";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 102;
    public static final String VERSION_NAME = "1.0.2";
}
