package it.solbetra.solbetra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.solbetra.solbetra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1";
  // Fields from build type: release
  public static final String DEBUG_BUILD_NUMBER = "Debug 6";
}
