package com.norvevan.nikke;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.norvevan.nikke";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "proxima";
  public static final int VERSION_CODE = 1390813;
  public static final String VERSION_NAME = "139.8.13";
}
