package com.galbedex.devicehelper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galbedex.devicehelper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fy";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "6.2.2";
}
