/*
 * Fixed build constants read at runtime: MiDrive passes DEBUG to the logger, returns FLAVOR, and
 * writes the id, flavor and version name into its crash JSON.
 */
package com.mibetro.midrive.app;

public final class AppBuildInfo {
    public static final String EMPTY_VALUE = "";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mibetro.mijia.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "all_mijia";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "1.0.2";
}
