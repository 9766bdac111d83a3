package jp.co.calrabex.util;

public final class BuildConfig {
    /**
     * Debug setting
     */
    public final static boolean DEBUG = true;

}
