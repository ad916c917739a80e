/*
 * Engine lifecycle contract implemented by `EngineJNILibInterface`, which forwards each call to
 * native code, and by `EngineJavaFromInterface`, which draws with GL10 in Java. `init` reports
 * success as a boolean; the remaining methods return nothing.
 */
package com.belvavik.application;

import android.content.res.AssetManager;

public interface EngineJavaCInterface {
	public void loadLibraries();
	
	public boolean init(EngineJNIActivity javaFromInterface, EngineJNIGLThread GLThread, AssetManager assetManager, String apkFileName, String zipEntriesPrefix);
	public void run();
	public void resize(int width, int height);
	public void done();
	public void onPushNotificationDeviceTokenReceived(String deviceToken);
	public void setCloseMessage();
	
	public void idle(boolean redrawNotPeriodic);
	
	public void queueKeyEvent(int keyCode, int keyState, int unicodeChar);
	public void queueMotionEvent(int motionEventType, float x, float y, float size, int finger);
	public void setInputEnabled(boolean inputEnabled);
	public void setOrientation(int orientation);
	
	public void invalidateGraphicsDeviceObjects();
	public void setPause(boolean pause);
	public void setActive(boolean isActive);
}
