package com.belvavik.application;

import android.util.Log;

import java.util.ArrayList;

/**
 * The engine's thread, after the manner of GLSurfaceView's. It makes the view, runs the engine and,
 * through checkGLState, which the engine calls every frame, keeps the EGL context and surface in
 * step with the activity's pause, focus and surface state. All state is guarded by sGLThreadManager.
 */
public class EngineJNIGLThread extends Thread {
	private static final String TAG = "EngineJNIGLThread";

	public static final Object sGLThreadManager = new Object();
	private static int sOpenGLESVersion;

	public static class GLConfig {
		private final int mGLESVersion;
		private final boolean mUse32Bit;
		private final boolean mOpaque;
		private final int mDepthSize;
		private final int mStencilSize;

		public GLConfig(int glesVersion, boolean use32Bit, boolean opaque, int depthSize, int stencilSize) {
			mGLESVersion = glesVersion;
			mUse32Bit = use32Bit;
			mOpaque = opaque;
			mDepthSize = depthSize;
			mStencilSize = stencilSize;
		}

		public int getGLESVersion() { return mGLESVersion; }
		public boolean isUse32Bit() { return mUse32Bit; }
		public boolean isOpaque() { return mOpaque; }
		public int getDepthSize() { return mDepthSize; }
		public int getStencilSize() { return mStencilSize; }
	}

	private final EngineJNIActivity mActivity;
	private final ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	private GLConfig mGLConfig;

	private boolean mExiting;
	private boolean mRequestPaused;
	private boolean mPaused;
	private boolean mHasFocus;
	private boolean mReportedFocus;
	private boolean mHasSurface;
	private boolean mSurfaceIsBad;
	private boolean mHaveEglContext;
	private boolean mHaveEglSurface;
	private boolean mConfigChanged;
	private boolean mLostContext;
	private boolean mInvalidateObjects;
	private boolean mSizeChanged;
	private int mWidth;
	private int mHeight;
	private int mRotation = -1;

	/**
	 * Takes the device's reqGlEsVersion (major version in the upper 16 bits) for the configs of
	 * threads made afterwards.
	 */
	public static void setOpenGLESVersion(int version) {
		sOpenGLESVersion = version;
	}

	public EngineJNIGLThread(EngineJNIActivity activity) {
		mActivity = activity;
		mGLConfig = new GLConfig((sOpenGLESVersion >> 16) >= 2 ? 2 : 1, false, true, 16, 0);
	}

	public EngineJNIActivity getActivity() {
		return mActivity;
	}

	/** Called by the engine on this thread; the context and surface are remade with the new config. */
	public void changeGLConfig(int glesVersion, boolean use32Bit, boolean opaque, int depthSize, int stencilSize) {
		synchronized (sGLThreadManager) {
			mGLConfig = new GLConfig(glesVersion, use32Bit, opaque, depthSize, stencilSize);
			mConfigChanged = true;
		}
	}

	@Override
	public void run() {
		setName("EngineJNIGLThread " + getId());
		final EngineJavaCInterface engine = mActivity.mJNIRun;
		try {
			EngineUtils.syncRunOnUiThread(mActivity, new EngineUtils.SyncRunnable() {
				public void run() {
					EngineGLJNIView view = new EngineGLJNIView(mActivity, EngineJNIGLThread.this);
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					mActivity.mGLView = view;
					mActivity.getMainLayout().addView(view);
					view.requestFocus();
				}
			}, true);

			if (!engine.init(mActivity, this, mActivity.getAssets(), mActivity.getApkPath(), "assets/")) {
				throw new Exception("The engine failed to initialize");
			}

			mActivity.waitForSplashDelay();
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mActivity.removeSplashView();
				}
			});

			engine.run();
			Log.i(TAG, "engine returned");
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mActivity.onApplicationExitedByUser();
				}
			});
		} catch (final Throwable e) {
			if (isExiting()) {
				Log.i(TAG, "engine stopped: " + e.getMessage());
			} else {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mActivity.reportException("EngineJNIGLThread::run() exception", e);
					}
				});
			}
		} finally {
			synchronized (sGLThreadManager) {
				stopEglSurfaceLocked();
				stopEglContextLocked();
			}
			engine.done();
			if (mActivity.mGLView != null) {
				mActivity.mGLView.done();
			}
			Log.i(TAG, "GL thread done");
		}
	}

	private boolean isExiting() {
		synchronized (sGLThreadManager) {
			return mExiting;
		}
	}

	/**
	 * Called by the engine before each frame. Runs queued events and waits while paused or without
	 * a surface; (re)makes the EGL context and surface and tells the engine of pause, focus, lost
	 * objects, the display's rotation when it changed, and size. Throws once setExiting was
	 * called, which ends the engine's loop.
	 */
	public void checkGLState() {
		EngineGLJNIView view = mActivity.mGLView;
		while (true) {
			Runnable event = null;
			Boolean pause = null;
			Boolean active = null;
			boolean invalidate = false;
			boolean resize = false;
			int width = 0;
			int height = 0;

			synchronized (sGLThreadManager) {
				while (true) {
					if (mExiting) {
						stopEglSurfaceLocked();
						stopEglContextLocked();
						throw new IllegalStateException("GL thread is exiting");
					}
					if (!mEventQueue.isEmpty()) {
						event = mEventQueue.remove(0);
						break;
					}
					if (mPaused != mRequestPaused) {
						mPaused = mRequestPaused;
						pause = mPaused;
						if (mPaused) {
							stopEglSurfaceLocked();
						}
						break;
					}
					if (mReportedFocus != mHasFocus) {
						mReportedFocus = mHasFocus;
						active = mHasFocus;
						break;
					}
					if (mLostContext || mConfigChanged) {
						mInvalidateObjects |= mLostContext || mHaveEglContext;
						mLostContext = false;
						mConfigChanged = false;
						stopEglSurfaceLocked();
						stopEglContextLocked();
					}
					if (!mHasSurface) {
						stopEglSurfaceLocked();
					}

					if (!mPaused && mHasSurface && !mSurfaceIsBad && mWidth > 0 && mHeight > 0) {
						if (!mHaveEglContext) {
							mHaveEglContext = view.initEGL(mGLConfig);
						}
						if (mHaveEglContext && !mHaveEglSurface) {
							mHaveEglSurface = view.createEGLSurface(view.getHolder()) != null;
							mSurfaceIsBad = !mHaveEglSurface;
						}
						if (mHaveEglSurface) {
							invalidate = mInvalidateObjects;
							mInvalidateObjects = false;
							resize = mSizeChanged;
							mSizeChanged = false;
							width = mWidth;
							height = mHeight;
							break;
						}
					}

					try {
						sGLThreadManager.wait();
					} catch (InterruptedException e) {
						// The loop checks the state again.
					}
				}
			}

			if (event != null) {
				event.run();
			} else if (pause != null) {
				mActivity.mJNIRun.setPause(pause);
			} else if (active != null) {
				mActivity.mJNIRun.setActive(active);
			} else {
				if (invalidate) {
					mActivity.mJNIRun.invalidateGraphicsDeviceObjects();
				}
				int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
				if (rotation != mRotation) {
					mRotation = rotation;
					mActivity.mJNIRun.setOrientation(rotation);
				}
				if (resize) {
					mActivity.mJNIRun.resize(width, height);
				}
				return;
			}
		}
	}

	/** Destroys the window surface; the caller holds sGLThreadManager. */
	public void stopEglSurfaceLocked() {
		if (mHaveEglSurface) {
			mHaveEglSurface = false;
			mActivity.mGLView.destroySurface();
		}
	}

	/** Destroys the context; the caller holds sGLThreadManager. */
	public void stopEglContextLocked() {
		if (mHaveEglContext) {
			mHaveEglContext = false;
			mActivity.mGLView.destroyGLContext();
		}
	}

	public void queueEvent(Runnable r) {
		synchronized (sGLThreadManager) {
			mEventQueue.add(r);
			sGLThreadManager.notifyAll();
		}
	}

	public void onPause() {
		synchronized (sGLThreadManager) {
			mRequestPaused = true;
			sGLThreadManager.notifyAll();
		}
	}

	public void onResume() {
		synchronized (sGLThreadManager) {
			mRequestPaused = false;
			sGLThreadManager.notifyAll();
		}
	}

	public void setFocus(boolean hasFocus) {
		synchronized (sGLThreadManager) {
			mHasFocus = hasFocus;
			sGLThreadManager.notifyAll();
		}
	}

	public boolean hasFocus() {
		synchronized (sGLThreadManager) {
			return mHasFocus;
		}
	}

	public void surfaceCreated() {
		synchronized (sGLThreadManager) {
			mHasSurface = true;
			mSurfaceIsBad = false;
			sGLThreadManager.notifyAll();
		}
	}

	public void surfaceDestroyed() {
		synchronized (sGLThreadManager) {
			mHasSurface = false;
			sGLThreadManager.notifyAll();
		}
	}

	public void surfaceChanged(int width, int height) {
		synchronized (sGLThreadManager) {
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			sGLThreadManager.notifyAll();
		}
	}

	/** From swapBuffers on this thread: the context and every GL object are gone. */
	public void onLostEGLContext() {
		synchronized (sGLThreadManager) {
			mLostContext = true;
		}
	}

	/** From swapBuffers on this thread: handled like a lost surface, which is made again. */
	public void onSwapError(int error) {
		Log.w(TAG, "eglSwapBuffers error " + error);
		synchronized (sGLThreadManager) {
			stopEglSurfaceLocked();
		}
	}

	/** Tells the thread to release EGL and leave the engine's loop at its next checkGLState. */
	public void setExiting() {
		synchronized (sGLThreadManager) {
			mExiting = true;
			sGLThreadManager.notifyAll();
		}
	}
}
