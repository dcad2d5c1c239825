/*
 * Holds one permission-name string constant in a nested static class.
 */
package jp.co.dalrizo.openrec;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.dorvador.aol.permission.C2D_MESSAGE";
    }
}
