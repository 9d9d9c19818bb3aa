package online.lanvavex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rf.scootersharing.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "scootersharing";
  public static final int VERSION_CODE = 307261425;
  public static final String VERSION_NAME = "2.2307.2614";
}
