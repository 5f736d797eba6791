package ru.soltetix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.soltetix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "soltetix";
  public static final int VERSION_CODE = 1501;
  public static final String VERSION_NAME = "1.50.5";
}
