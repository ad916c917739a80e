/*
 * Implements `EngineJavaCInterface` by passing each call to `EngineJNILib` together with the
 * handle in `mApplication`. `init` creates the handle and runs native init, destroying it again if
 * init fails. `done` calls native done and then destroy. Every other method does nothing while the
 * handle is 0, which covers calls before `init`, after a failed `init` and after `done`.
 */
package com.belvavik.application;

import android.content.res.AssetManager;

public class EngineJNILibInterface implements EngineJavaCInterface {
	/**
	 * Native handle; 0 means there is no live native application.
	 */
	private long mApplication;

	@Override
	public void loadLibraries() {
		EngineJNILib.loadLibraries();
	}

	@Override
	public boolean init(EngineJNIActivity javaFromInterface, EngineJNIGLThread GLThread, AssetManager assetManager, String apkFileName, String zipEntriesPrefix) {
		mApplication = EngineJNILib.create(javaFromInterface, GLThread);
		// If native init fails, the handle is destroyed and zeroed at once, so later calls skip
		// native code rather than reach an application whose init failed.
		if (!EngineJNILib.init(mApplication, assetManager, apkFileName, zipEntriesPrefix)) {
			EngineJNILib.destroy(mApplication);
			mApplication = 0;
		} else {
			return true;
		}

		return false;
	}

	@Override
	public void run() {
		if (mApplication != 0)
			EngineJNILib.run(mApplication);
	}

	@Override
	public void resize(int width, int height) {
		if (mApplication != 0)
			EngineJNILib.resize(mApplication, width, height);
	}

	@Override
	public void done() {
		if (mApplication != 0) {
			EngineJNILib.done(mApplication);
			// `destroy` must follow `done`; zeroing afterwards turns a second `done` into a no-op.
			EngineJNILib.destroy(mApplication);
			mApplication = 0;
		}
	}

	@Override
	public void onPushNotificationDeviceTokenReceived(String deviceToken) {
		if(mApplication != 0)
			EngineJNILib.onPushNotificationDeviceTokenReceived(mApplication, deviceToken);
	}

	@Override
	public void setCloseMessage() {
		if (mApplication != 0)
			EngineJNILib.setCloseMessage(mApplication);
	}

	@Override
	public void idle(boolean redrawNotPeriodic) {
		if (mApplication != 0)
			EngineJNILib.idle(mApplication, redrawNotPeriodic);
	}

	@Override
	public void queueKeyEvent(int keyCode, int keyState, int unicodeChar) {
		if (mApplication != 0)
			EngineJNILib.queueKeyEvent(mApplication, keyCode, keyState, unicodeChar);
	}

	@Override
	public void queueMotionEvent(int motionEventType, float x, float y,
			float size, int finger) {
		if (mApplication != 0)
			EngineJNILib.queueMotionEvent(mApplication, motionEventType, x, y, size, finger);
	}

	@Override
	public void setInputEnabled(boolean inputEnabled) {
		if (mApplication != 0)
			EngineJNILib.setInputEnabled(mApplication, inputEnabled);
	}

	@Override
	public void setOrientation(int orientation) {
		if (mApplication != 0)
			EngineJNILib.setOrientation(mApplication, orientation);
	}

	@Override
	public void invalidateGraphicsDeviceObjects() {
		if (mApplication != 0)
			EngineJNILib.invalidateGraphicsDeviceObjects(mApplication);
	}

	@Override
	public void setPause(boolean pause) {
		if (mApplication != 0)
			EngineJNILib.setPause(mApplication, pause);
	}

	@Override
	public void setActive(boolean isActive) {
		if (mApplication != 0)
			EngineJNILib.setActive(mApplication, isActive);
	}
}
