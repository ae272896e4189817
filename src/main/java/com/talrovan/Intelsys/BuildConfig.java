package com.talrovan.Intelsys;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.regentmobile.denotter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "denotter";
  public static final int VERSION_CODE = 82;
  public static final String VERSION_NAME = "1.6.12";
}
