package com.zalneza.ninjabattle;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.ninjabattle";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "1.0.0";
}
