/*
 * Android SurfaceView that owns the EGL display, config, context and window surface for a separate
 * GL thread, and passes surface lifecycle and input events on to that thread and to the activity.
 * The expected order is initEGL (which picks a config and creates the context), then
 * createEGLSurface once the surface exists, then swapBuffers each frame, and finally
 * destroySurface and destroyGLContext on teardown. The EGL fields are shared state across these
 * calls: each call relies on the earlier ones having set them. Key and touch events are queued to
 * mActivity.mJNIRun, and each one also refreshes the activity's keep-screen-on lock.
 */
package com.belvavik.application;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EngineGLJNIView extends SurfaceView implements SurfaceHolder.Callback
{
	public EngineGLJNIView(Context context, EngineJNIGLThread gl_thread)
	{
		super(context);

		mGlThread = gl_thread;
		// The activity comes from the GL thread, so the thread must already be bound to it when
		// this view is constructed.
		mActivity = mGlThread.getActivity();
		SurfaceHolder holder = getHolder();
		// Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed, which are
		// forwarded to the GL thread; done() removes the registration.
		holder.addCallback(this);
		setId(123);
	}

	// GL
	public boolean initEGL(EngineJNIGLThread.GLConfig config)
	{
		Log.d(TAG, "initEGL");

		Log.d(TAG, "Starting up OpenGL ES " + config.getGLESVersion());

		try
		{
			EGL10 egl = (EGL10)EGLContext.getEGL();

			EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			// eglInitialize writes the major and minor EGL version into this array; the values are
			// not used afterwards.
			int[] version = new int[2];
			egl.eglInitialize(dpy, version);

			// These are the EGL renderable-type bits for ES 1.x and ES 2.0. Any GLES version other
			// than 2 asks for the ES 1.x bit.
			int EGL_OPENGL_ES_BIT = 1;
			int EGL_OPENGL_ES2_BIT = 4;
			int renderableType = EGL_OPENGL_ES_BIT;
			if( config.getGLESVersion() == 2 )
				renderableType = EGL_OPENGL_ES2_BIT;

			// Channel sizes follow from two flags. 32-bit opaque gives 8/8/8/0 and 32-bit
			// translucent gives 8/8/8/8. 16-bit opaque gives 5/6/5/0 and 16-bit translucent gives
			// 4/4/4/4.
			int redSize = 5, greenSize = 6, blueSize = 5, alphaSize = 0;
			if( config.isUse32Bit() )
			{
				if( config.isOpaque() )
				{
					redSize = 8;
					greenSize = 8;
					blueSize = 8;
					alphaSize = 0;
				}
				else
				{
					redSize = 8;
					greenSize = 8;
					blueSize = 8;
					alphaSize = 8;
				}
			}
			else
			{
				if( config.isOpaque() )
				{
					redSize = 5;
					greenSize = 6;
					blueSize = 5;
					alphaSize = 0;
				}
				else
				{
					redSize = 4;
					greenSize = 4;
					blueSize = 4;
					alphaSize = 4;
				}
			}
			int[] configSpec = new int[]
			{
				EGL10.EGL_RED_SIZE, redSize,
				EGL10.EGL_GREEN_SIZE, greenSize,
				EGL10.EGL_BLUE_SIZE, blueSize,
				EGL10.EGL_ALPHA_SIZE, alphaSize,
				EGL10.EGL_DEPTH_SIZE, config.getDepthSize(),
				EGL10.EGL_STENCIL_SIZE, config.getStencilSize(),
				EGL10.EGL_RENDERABLE_TYPE, renderableType,
				EGL10.EGL_NONE
			};

			int[] num_config = new int[1];

			// The first pass passes a null array and only counts the matching configs, so the
			// second pass can allocate exactly num_config[0] entries.
			if (!egl.eglChooseConfig(dpy, configSpec, null, 0, num_config) || num_config[0] == 0)
			{
				Log.e(TAG, "No EGL config available");
				return false;
			}

			EGLConfig[] configs = new EGLConfig[num_config[0]];
			if( egl.eglChooseConfig(dpy, configSpec, configs, configs.length, num_config) == false )
			{
				Log.e(TAG, "No EGL config available");
				return false;
			}

			Log.d(TAG, "Available OpenGL configs begin:");
			for(int a = 0; a < configs.length; a++)
			{
				Log.d(TAG, "  config = " + a);
				printConfig(egl, dpy, configs[a]);
			}
			Log.d(TAG, "Available OpenGL configs end");

			// eglChooseConfig counts a config as matching when its sizes are at least the
			// requested ones, so chooseConfig narrows the list to an exact colour match. If none
			// matches, the first listed config is used instead.
			EGLConfig config_ = chooseConfig(egl, dpy, configs,
											redSize, greenSize, blueSize, alphaSize,
											config.getDepthSize(), config.getStencilSize());
			if( config_ == null )
			{
				Log.e(TAG, "No EGL config chosen, setting to the first one");
				config_ = configs[0];
			}

			Log.d(TAG, "EGL chosen config:");
			printConfig(egl, dpy, config_);

			mEGL = egl;
			mEGLDisplay = dpy;
			mEGLConfig = config_;
			// The version is stored so that createEGLContext can request the same client version
			// when it creates the context.
			mGLMajor = config.getGLESVersion();

			if( !createEGLContext() )
			{
				return false;
			}
			// No window surface exists yet; createEGLSurface creates it later, once the
			// SurfaceHolder reports a surface.
			mEGLSurface = null;

		}
		catch(Exception e)
		{
			Log.w(TAG, e + "");
			for (StackTraceElement s : e.getStackTrace())
				Log.w(TAG, s.toString());
		}

		return true;
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(TAG, "hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

    /**
     * Reads one attribute of a config and returns defaultValue if eglGetConfigAttrib fails. Every
     * caller here passes 0 as the default.
     */
    private int findConfigAttrib(EGL10 egl,
            EGLDisplay display,
            EGLConfig config,
            int attribute, int defaultValue) {

            int[] value = new int[1];
            if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                return value[0];
            }
            return defaultValue;
    }


    /**
     * Logs the colour, depth and stencil sizes of one config. The two arrays are parallel, so a
     * new attribute must be added to both at the same index.
     */
    private void printConfig(EGL10 egl, EGLDisplay display,
            EGLConfig config) {
        int[] attributes = {
                EGL10.EGL_RED_SIZE,
                EGL10.EGL_GREEN_SIZE,
                EGL10.EGL_BLUE_SIZE,
                EGL10.EGL_ALPHA_SIZE,
                EGL10.EGL_DEPTH_SIZE,
                EGL10.EGL_STENCIL_SIZE
                };
        String[] names = {
                "RED_SIZE",
                "GREEN_SIZE",
                "BLUE_SIZE",
                "ALPHA_SIZE",
                "DEPTH_SIZE",
                "STENCIL_SIZE"
                };
        for (int i = 0; i < attributes.length; i++) {
            int attribute = attributes[i];
            String name = names[i];
            Log.d(TAG, "    " + name + " = " + findConfigAttrib(egl, display, config, attribute, 0));
        }
    }

    /**
     * Returns the first config whose depth and stencil are at least the requested sizes and whose
     * R, G, B and A sizes equal the requested ones exactly. For a 5/6/5/0 request with depth 16, a
     * config with 5/6/5/0 and depth 24 matches, but one with 8/8/8/8 and depth 24 does not.
     * Returns null if no config matches.
     */
    private EGLConfig chooseConfig(EGL10 egl,
            EGLDisplay display, EGLConfig[] configs, int red, int green, int blue, int alpha,
            int depth, int stencil)
    {
            EGLConfig result = null;
            for (EGLConfig config : configs)
            {
                int d = findConfigAttrib(egl, display, config,
                        EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config,
                        EGL10.EGL_STENCIL_SIZE, 0);
                if ((d >= depth) && (s >= stencil)) {
                    int r = findConfigAttrib(egl, display, config,
                            EGL10.EGL_RED_SIZE, 0);
                    int g = findConfigAttrib(egl, display, config,
                            EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, config,
                            EGL10.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, config,
                            EGL10.EGL_ALPHA_SIZE, 0);
                    if ((r == red) && (g == green) && (b == blue) && (a == alpha))
                    {
                            result = config;
                            break;
                    }
                }
            }
            return result;
    }

    /**
     * Creates the context from the stored display and config, and needs initEGL to have set them.
     * The context shares with no other context.
     */
    public boolean createEGLContext()
    {
		Log.d(TAG, "createEGLContext()");
		int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		// Asks for client version mGLMajor, so an ES 2 config gets an ES 2 context.
		int contextAttrs[] = new int[] { EGL_CONTEXT_CLIENT_VERSION, mGLMajor, EGL10.EGL_NONE };
		mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		if( mEGLContext == EGL10.EGL_NO_CONTEXT )
		{
			Log.e(TAG, "Couldn't create context");
			return false;
		}
		return true;
	}

    /**
     * Binds the context to a new window surface for the holder and returns its GL interface. It
     * returns null if the surface cannot be created, and throws if initEGL has not run or if
     * making the context current fails.
     */
    public GL createEGLSurface(SurfaceHolder surface)
	{
        Log.w("EglHelper", "createSurface()  tid=" + Thread.currentThread().getId());
        /*
         * Check preconditions.
         */
        if (mEGL == null) {
            throw new RuntimeException("egl not initialized");
        }
        if (mEGLDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        }
        if (mEGLConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        }

        // An earlier surface must be unbound before it is destroyed, so calling this again after a
        // surface change replaces the old surface.
        if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE) {

            /*
             * Unbind and destroy the old EGL surface, if
             * there is one.
             */
            mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
        }

        /*
         * Create an EGL surface we can render into.
         */
        mEGLSurface = null;
        try {
            mEGLSurface = mEGL.eglCreateWindowSurface(mEGLDisplay, mEGLConfig,
                    surface, null);
        } catch (IllegalArgumentException e) {
        	Log.e(TAG, "eglCreateWindowSurface", e);
        }

        // Check the EGL error; report a bad native window (EGL_BAD_NATIVE_WINDOW).
        if (mEGLSurface == null || mEGLSurface == EGL10.EGL_NO_SURFACE)
        {
        	int error = mEGL.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
            	Log.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
            }

            return null;
        }

        /*
         * Before we can issue GL commands, we need to make sure
         * the context is current and bound to a surface.
         */
        if (!mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext))
        {
            throw new RuntimeException("eglMakeCurrent");
		}

		return mEGLContext.getGL();
	}

    /**
     * Presents the back buffer. A lost context goes to the GL thread's recovery path, and any
     * other failure is passed to the thread together with its EGL error code.
     */
    public void swapBuffers()
    {
		int swapError = flipEGL();
		switch (swapError) {
		case EGL10.EGL_SUCCESS:
			break;
		case EGL11.EGL_CONTEXT_LOST:
			Log.d(TAG, "egl surface lost tid=" + mGlThread.getId());
			mGlThread.onLostEGLContext();
			break;
		default:
			// Any other swap error is reported to the GL thread.
			mGlThread.onSwapError(swapError);
			break;
		}
    }

	/**
	 * Returns EGL_SUCCESS, or the EGL error read right after a failed swap. eglGetError also
	 * clears that error.
	 */
	private int flipEGL()
	{
		if (!mEGL.eglSwapBuffers(mEGLDisplay, mEGLSurface))
		{
			return mEGL.eglGetError();
		}
		return EGL10.EGL_SUCCESS;
	}

	/**
	 * Unbinds the context and then binds it again to the same surface and context.
	 */
	public void purgeEGLBuffers()
	{
		mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_CONTEXT);
		mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
	}

	/**
	 * Returns false if no context is current on the calling thread, or if the pending EGL error is
	 * EGL_CONTEXT_LOST. Reading the error also clears it.
	 */
	public boolean verifyContext()
	{
		// Check EGL Context is not NO_CONTEXT
		EGLContext curr_ctx = mEGL.eglGetCurrentContext();
		if( curr_ctx == EGL10.EGL_NO_CONTEXT )
		{
			return false;
		}

		int  eglError = mEGL.eglGetError();
		if (eglError == EGL11.EGL_CONTEXT_LOST)
		{
			return false;
		}
		return true;
	}

	/**
	 * Unbinds before destroying the surface, and nulls the field so that a second call does
	 * nothing.
	 */
	public void destroySurface()
	{
		Log.d(TAG, "destroySurface()");
		if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE)
		{
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_CONTEXT);
			mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
			mEGLSurface = null;
		}
	}

	/**
	 * Releases the context and the display, then clears mEGL. After this, createEGLSurface throws
	 * until initEGL runs again.
	 */
	public void destroyGLContext()
	{
		Log.d(TAG, "destroying GL context");
		if (mEGLContext != null)
		{
			mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
			mEGLContext = null;
		}
		if (mEGLDisplay != null)
		{
			mEGL.eglTerminate(mEGLDisplay);
			mEGLDisplay = null;
		}
		mEGL = null;
	}

//-----------------------end of GL implementation

	public GL10 getGl() {
		// Requires a live context, so it cannot be used after destroyGLContext has cleared it.
		return (GL10)mEGLContext.getGL();
	}

    //---------------------- surface view interface implementation
    public void surfaceCreated(SurfaceHolder holder)
    {
    	Log.d(TAG, "surfaceCreated(SurfaceHolder holder)");

    	mGlThread.surfaceCreated();
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	Log.d(TAG, "surfaceDestroyed(SurfaceHolder holder) isSurfaceValid = " + holder.getSurface().isValid());

    	mGlThread.surfaceDestroyed();
    }

	/**
	 * Only the new size is forwarded to the GL thread; the pixel format is only logged.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d(TAG, "surfaceChanged called format = " + format + " width = " + width + " height = " + height);

		mGlThread.surfaceChanged(width, height);
	}


	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// TYPE_NULL asks the IME to send plain key events instead of editing text, so characters
		// arrive through onKeyDown and onKeyMultiple.
		InputConnectionAccomodatingLatinIMETypeNullIssues baseInputConnection = new InputConnectionAccomodatingLatinIMETypeNullIssues(this, false);
		outAttrs.actionLabel = null;
		outAttrs.inputType = EditorInfo.TYPE_NULL;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;

		return baseInputConnection;
	}

	// Key events
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The placeholder character of the IME workaround is consumed without being queued
		if (event.getUnicodeChar() == EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER.charAt(0))
			return true;

		// The second argument is 1 here and 0 in onKeyUp, and the third carries the event's
		// Unicode character.
		mActivity.mJNIRun.queueKeyEvent(keyCode, 1, event.getUnicodeChar());
		mActivity.setKeepScreenOnWakeLock();

		// Volume keys are also passed on to Android
		if( keyCode != KeyEvent.KEYCODE_VOLUME_DOWN )
		{
			if( keyCode != KeyEvent.KEYCODE_VOLUME_UP )
			{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		// Key code 0 is KEYCODE_UNKNOWN. The system uses it for multiple-character events whose
		// text is in getCharacters(), and each character is queued as its own key-down.
		if( keyCode == 0 )
		{
			for( int i = 0; i < event.getCharacters().length(); ++i )
			{
				mActivity.mJNIRun.queueKeyEvent(keyCode, 1, event.getCharacters().charAt(i));
			}
		}

		mActivity.setKeepScreenOnWakeLock();
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		mActivity.mJNIRun.queueKeyEvent(keyCode, 0, 0);
		mActivity.setKeepScreenOnWakeLock();
		// Key-up events are queued with character 0 and are always consumed.
		return true;
	}

	// Touch events
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mActivity.setKeepScreenOnWakeLock();

		int pointerCount = event.getPointerCount();
		// The pointer index sits in the second byte of the action and the action type in the low
		// byte. For example, 0x0106 gives pointer index 1 with ACTION_POINTER_UP (6).
		int actionPointerIndex = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) & 0xff;
		int event_action = event.getAction() & MotionEvent.ACTION_MASK;

		// A multi-touch move reports every pointer. Every other action reports only the pointer
		// that the action refers to.
		if (event_action == MotionEvent.ACTION_MOVE && pointerCount > 1)
		{
			// Send all points
			for (int i = 0; i < pointerCount; i++)
			{
				int pointerId = event.getPointerId(i);
				float pointerX = event.getX(i);
				float pointerY = event.getY(i);
				float pressure = event.getPressure(i);
				// Pointer ids are sent one-based, so the first finger reaches native code as 1.
				mActivity.mJNIRun.queueMotionEvent(event_action, pointerX, pointerY, pressure, pointerId + 1);
			}
		}
		else
		{
			mActivity.mJNIRun.queueMotionEvent(event_action, event.getX(actionPointerIndex), event.getY(actionPointerIndex), event.getPressure(actionPointerIndex), event.getPointerId(actionPointerIndex) + 1);
		}

		return true;
	}

	public void done()
	{
		// Stops surface callbacks from reaching this view, and through it the GL thread.
		getHolder().removeCallback(this);
	}

	private EGLSurface mEGLSurface;
	private EGLContext mEGLContext;
	private EGLDisplay mEGLDisplay;
	private EGLConfig mEGLConfig;
	private EGL10 mEGL;
	private int mGLMajor;
	private EngineJNIGLThread mGlThread;
	private EngineJNIActivity mActivity;
	private static final String TAG = "EngineGLJNIView";
}
