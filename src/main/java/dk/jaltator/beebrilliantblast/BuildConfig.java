package dk.jaltator.beebrilliantblast;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.jaltator.beebrilliantblast";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 487545;
  public static final String VERSION_NAME = "1.45.1";
}
