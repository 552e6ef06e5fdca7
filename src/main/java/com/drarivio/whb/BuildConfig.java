package com.drarivio.whb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.drarivio.sports";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WHB_810";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "4.1.0 (19.07.31)";
}
