/*
 * Holds a single constant string naming an Android permission, nested inside a permission class.
 */
package com.uservoice.uservoicesdk;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "dk.jaltator.beebrilliantblast.permission.C2D_MESSAGE";
    }
}
