package lol.shadow.avatars;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "lol.shadow.avatars.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app";
  public static final int VERSION_CODE = 483;
  public static final String VERSION_NAME = "0.48-app";
}
