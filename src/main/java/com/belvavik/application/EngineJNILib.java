/*
 * Declares the JNI entry points of the native "application" library. `create` returns a long
 * handle that every other method takes as its first argument, and `destroy` releases it.
 * `loadLibraries` must run before any of these methods is called, or the JVM cannot link them.
 */
package com.belvavik.application;

import android.content.res.AssetManager;

public class EngineJNILib {
	public static void loadLibraries() {
		System.loadLibrary("application");
	}
	
	/**
	 * Hands the activity and GL thread objects to native code; the returned long is the handle for
	 * all other calls.
	 */
	public static native long create(EngineJNIActivity javaFromInterface, EngineJNIGLThread glThread);
	public static native boolean init(long application, AssetManager assetManager, String apkFileName, String zipEntriesPrefix);
	public static native void run(long application);
	public static native void resize(long application, int width, int height);
	public static native void done(long application);
	public static native void onPushNotificationDeviceTokenReceived(long application, String deviceToken);
	public static native void setCloseMessage(long application);
	
	public static native void idle(long application, boolean redrawNotPeriodic);
	
	public static native void queueKeyEvent(long application, int keyCode, int keyState, int unicodeChar);
	public static native void queueMotionEvent(long application, int motionEventType, float x, float y, float size, int finger);
	public static native void setInputEnabled(long application, boolean inputEnabled);
	public static native void setOrientation(long application, int orientation);
	public static native void invalidateGraphicsDeviceObjects(long application);
	public static native void setPause(long application, boolean pause);
	public static native void setActive(long application, boolean isActive);

	public static native long destroy(long application);
}
