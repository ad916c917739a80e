package com.belvavik.application;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * The engine's native context: starts the XPromo library with the activity when the app ships it.
 * The library is looked up at run time, so a build without it still runs; isValid tells which.
 */
public class EngineKDNativeContext {
	private static final String TAG = "EngineKDNativeContext";
	private static final String XPROMO_CLASS = "com.xpromo.XPromo";

	private final EngineJNIActivity mActivity;
	private Class<?> mXPromo;

	public EngineKDNativeContext(EngineJNIActivity activity) {
		mActivity = activity;
	}

	public void start() {
		try {
			Class<?> xpromo = Class.forName(XPROMO_CLASS);
			xpromo.getMethod("start", android.content.Context.class).invoke(null, mActivity);
			mXPromo = xpromo;
		} catch (Exception e) {
			Log.w(TAG, "XPromo is not available: " + e);
		}
	}

	public void stop() {
		if (mXPromo != null) {
			try {
				mXPromo.getMethod("stop").invoke(null);
			} catch (Exception e) {
				Log.w(TAG, "XPromo stop failed: " + e);
			}
			mXPromo = null;
		}
	}

	/** True while the XPromo library was found and started. */
	public boolean isValid() {
		if (mXPromo == null) {
			return false;
		}
		try {
			Method isStarted = mXPromo.getMethod("isStarted");
			return (Boolean) isStarted.invoke(null);
		} catch (Exception e) {
			return false;
		}
	}
}
