package fr.quamedex.patv_mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.quamedex.patv_presenceverte";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "presenceVerte";
  public static final int VERSION_CODE = 2000;
  public static final String VERSION_NAME = "2.0";
  public static final String SERVER = "P";
  public static final boolean SCREENSHOTS = false;
}
