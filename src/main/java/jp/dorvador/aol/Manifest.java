/*
 * Declares the same single permission-name constant as the other Manifest.
 */
package jp.dorvador.aol;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.dorvador.aol.permission.C2D_MESSAGE";
    }
}
