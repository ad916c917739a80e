package com.telvator.cfhhgoogfree;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
