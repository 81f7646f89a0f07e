/*
 * Compile-time build constants for this module: a release build with debugging off, an empty
 * flavor, version code 2 and version name 0.2.0.
 */
package com.mibetro.analytics.umeng;

public final class UmengBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mibetro.analytics.umeng";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0";
}
