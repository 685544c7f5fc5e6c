package com.welvinia.channelapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvinia.channelapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "povhorrorGoogleplay";
  public static final int VERSION_CODE = 91;
  public static final String VERSION_NAME = "1.8.0-googleplay";
  // Fields from product flavor: povhorror
  public static final String FLAVOR_channel = "povhorror";
  // Fields from product flavor: googleplay
  public static final String FLAVOR_store = "googleplay";
}
