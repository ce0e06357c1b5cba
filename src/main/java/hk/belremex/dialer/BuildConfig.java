package hk.belremex.dialer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hk.belremex.dialer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 203;
  public static final String VERSION_NAME = "1.16";
}
