package com.renvanix.fabvault;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renvanix.fabvault";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "textOnly";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "3.0.3";
  public static final String FAB_BUILD_MODE = "textOnly";
  public static final String RATHE_BUILD_TIME = "2026-10-08";
  public static final long DATA_REVISION = 2026100802L;
}
