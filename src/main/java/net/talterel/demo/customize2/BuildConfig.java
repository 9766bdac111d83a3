package net.talterel.demo.customize2;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
