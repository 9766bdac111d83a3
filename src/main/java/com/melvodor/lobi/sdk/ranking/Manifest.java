/*
 * Exposes one permission name as a constant, the same string the other Manifest classes hold.
 */
package com.melvodor.lobi.sdk.ranking;

/**
 * Manifest.permission.C2D_MESSAGE のみを収録。
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.cytabex.junshokusaraba.permission.C2D_MESSAGE";
    }
}
