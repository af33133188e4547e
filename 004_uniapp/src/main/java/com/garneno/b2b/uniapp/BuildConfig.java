package com.garneno.b2b.uniapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.garneno.b2b.uniapp";
  public static final String BUILD_TYPE = "release";
}
