package io.valralor.android.mwDev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "rs.telenor.kontakt";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "telenorKontakt";
  public final static int VERSION_CODE = 74;
  public final static String VERSION_NAME = "1.5.2";
}
