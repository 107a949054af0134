/*
 * Repeats the identical permission string under this package, so either Manifest resolves the same
 * value.
 */
package net.ixsafen.plugins.playgameservices;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "dk.jaltator.beebrilliantblast.permission.C2D_MESSAGE";
    }
}
