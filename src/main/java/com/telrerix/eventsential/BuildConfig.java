package com.telrerix.eventsential;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telrerix.eventsential.branded.smfm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smfm";
  public static final int VERSION_CODE = 260;
  public static final String VERSION_NAME = "2018.3.1";
  public static final boolean IS_EXPRESS = false;
}
