package com.ralrilia.ralrilia.us;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrilia.ralrilia.fra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fr";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.0.18";
  public static final boolean IS_FORCE_CREATE_ACCOUNT = false;
  public static final boolean IS_MULTI_LANGUAGE = false;
  public static final boolean IS_OFFLINE_CONTENT = false;
}
