package dk.jaltator.beebrilliantblast;

public final class Manifest {

/**
 * Permission names start with the app package, so renaming the package changes them.
 */
public static final class permission {

  /** Permission to receive remote notifications from the server */
    public static final java.lang.String C2D_MESSAGE = "dk.jaltator.beebrilliantblast.permission.C2D_MESSAGE";
} 
}
