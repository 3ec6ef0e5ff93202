package com.lannelor.yueke;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
