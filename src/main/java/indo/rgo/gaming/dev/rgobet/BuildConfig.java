package indo.rgo.gaming.dev.rgobet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "indo.rgo.gaming.dev.rgobet";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "5.0.5";
}
