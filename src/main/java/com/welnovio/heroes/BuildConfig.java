package com.welnovio.heroes;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welnovio.heroes";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "moYu";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.6.8";
}
