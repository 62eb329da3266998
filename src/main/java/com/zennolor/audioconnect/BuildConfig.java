package com.zennolor.audioconnect;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zennolor.audioconnect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "panasonic";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "2.9.0";
  public static final String EULA_VERSION = "2.8.6";
  public static final String LOG_UPLOAD_ACCEPT_VERSION = "2.8.0";
  public static final String PRIVACY_POLICY_VERSION = "2.8.6";
}
