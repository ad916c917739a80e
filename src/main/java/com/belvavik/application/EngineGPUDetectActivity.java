/*
 * Activity that shows a GLSurfaceView only to obtain a live GL context, records the GPU's
 * capabilities through EngineGPUInfo, and then replaces itself with EngineDownloaderActivity.
 */
package com.belvavik.application;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Class activity with glsurfaceview
 */
public class EngineGPUDetectActivity extends Activity
{
	private static String TAG = "EngineGPUDetectActivity";
	private GLSurfaceView mGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(new GraphicChooserRenderer());
		setContentView(mGLView);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.d(TAG, "onDestroy");
	}

	/**
	 * Calling finish right after startActivity removes this screen from the back stack, and
	 * overridePendingTransition(0, 0) turns off the switch animation.
	 */
	public void launchApp()
	{
		Log.d(TAG, "launchApp");
		
		Intent intent = new Intent(this, EngineDownloaderActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	class GraphicChooserRenderer implements GLSurfaceView.Renderer
	{
	    /**
	     * Runs on the GLSurfaceView render thread once its context is current, so the GL strings
	     * can be read here.
	     */
	    public void onSurfaceCreated(GL10 gl, EGLConfig config)
	    {
			Log.d(TAG, "onSurfaceCreated");
			
			determineGraphicSupport(gl);
   	}

		public void determineGraphicSupport(GL10 gl)
		{
			EngineGPUInfo.onGLContextAvailable(gl);
			launchApp();
		}

	    public void onSurfaceChanged(GL10 gl, int w, int h)
	    {
	        gl.glViewport(0, 0, w, h);
	    }

	    public void onDrawFrame(GL10 gl) 
	    {
	        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	    }
	}

}
