package com.lorvilix.showtrax;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lorvilix.showtrax";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "ayudante";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0-ayudante";
  // Field from product flavor: ayudante
  public static final boolean AYUDANTE = true;
}
