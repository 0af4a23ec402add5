package com.lorvalia.uafv1.client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  @Deprecated
  public static final String APPLICATION_ID = "com.lorvalia.uafv1.client";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 30705;
  public static final String VERSION_NAME = "3.7.05";
  public static final boolean DEREGISTER_WITHOUT_AUTH = true;
  public static final boolean USE_ANDROID9_BIOPROMPT = true;
  public static final boolean USE_DEVICE_LOCK = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorvalia.uafv1.client";
}
