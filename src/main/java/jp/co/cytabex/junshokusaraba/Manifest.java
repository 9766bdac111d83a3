/*
 * Defines a permission name constant that matches the value in the SDK Manifest classes.
 */
package jp.co.cytabex.junshokusaraba;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.cytabex.junshokusaraba.permission.C2D_MESSAGE";
    }
}
