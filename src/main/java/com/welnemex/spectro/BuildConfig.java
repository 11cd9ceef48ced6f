package com.welnemex.spectro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welnemex.sportmatch";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sportMatchPlayStore";
  public static final int VERSION_CODE = 1107120210;
  public static final String VERSION_NAME = "11.7.12-min-api-21";
  // Field from product flavor: brand
  public static final String FLAVOR_brand = "sportMatch";
  // Field from product flavor: deployment
  public static final String FLAVOR_deployment = "playStore";
  public static final boolean PREFER_COMPANION_DEVICE_API = false;
}
