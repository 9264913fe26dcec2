package ch.canal3.radioapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ch.canal3.app.de";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "canal3de";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.4";
}
