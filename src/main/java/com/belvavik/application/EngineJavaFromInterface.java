/*
 * Implements the engine contract in Java, without the native library. `init` stores the activity
 * and GL thread, builds the square and asks the GL thread for a new config. `run` then loops on
 * the GL thread, drawing a frame and swapping buffers each pass. A frame starts, loads or advances
 * the activity's video, clears to blue and draws a green square through `mySquare` under a
 * perspective projection. The other contract methods do nothing, and `run` releases the EGL
 * surface and context only when an exception ends its loop.
 */
package com.belvavik.application;

import android.content.res.AssetManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class EngineJavaFromInterface implements EngineJavaCInterface {
	private static final String TAG = "EngineJavaFromInterface";
	private EngineJNIActivity mActivity;
	private EngineJNIGLThread mGLThread;
	private EngineJNIVideo mVideo;
	
	public mySquare getSquare() {
		return mSquare;
	}
	private mySquare mSquare;
	
	@Override
	public void loadLibraries() { }
	
	@Override
	public boolean init(EngineJNIActivity Activity, EngineJNIGLThread GLthread, AssetManager assetManager, String apkFileName, String zipEntriesPrefix) {
		mActivity = Activity;
		mGLThread = GLthread;
		mSquare = new mySquare();
		mGLThread.changeGLConfig(1, true, true, 0, 0);
		return true;
	}

	@Override
	public void resize(int width, int height) { }

	@Override
	public void done() { }

	@Override
	public void idle(boolean redrawNotPeriodic) { }

	@Override
	public void setCloseMessage() { }

	@Override
	public void onPushNotificationDeviceTokenReceived(String deviceToken) { }

	@Override
	public void run() {
		Log.d(TAG, "start processEvents() 1-st time");

            try {
                Log.d(TAG, "while(true)");
                // No exit condition: the loop ends only when something inside it throws, and the
                // finally block then runs.
                while (true){
                    mGLThread.checkGLState();
                    onDrawFrame(mActivity.mGLView.getGl());
                    mActivity.mGLView.swapBuffers();
                }
            } finally {
            	// Surface is stopped before context, both while holding the `sGLThreadManager`
            	// monitor that the Locked methods run under.
            	synchronized (mGLThread.sGLThreadManager) {
            		mGLThread.stopEglSurfaceLocked();
            		mGLThread.stopEglContextLocked();
                }            	
            }
	}

	/**
	 * Keeps its four vertices in a native-order direct float buffer, the kind `glVertexPointer`
	 * reads from, and draws them as one triangle strip.
	 */
	public class mySquare {
	    private FloatBuffer vertexBuffer;

	    // number of coordinates per vertex in this array
	    static final int COORDS_PER_VERTEX = 3;

	    // a square given by two triangle
	    private float vertices[] = { -1.0f, -1.0f, 0.0f, // bottom left
	            -1.0f, 1.0f, 0.0f, // top left
	            1.0f, -1.0f, 0.0f, // bottom right
	            1.0f, 1.0f, 0.0f, // top right
	    };

	    public mySquare() {
	    	// Four bytes per float: 12 floats give a 48-byte buffer.
	    	ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
	        vbb.order(ByteOrder.nativeOrder());
	        vertexBuffer = vbb.asFloatBuffer();
	        vertexBuffer.put(vertices);
	        // Rewinds after the put, so GL reads from the first vertex.
	        vertexBuffer.position(0);
	    }
	    
	    public void draw(GL10 gl) {
	        // upload the vertex data
	        gl.glViewport(0, 0, 500, 500);
	        // Enabled only for this draw and disabled again at the end, so no other drawing
	        // inherits the vertex array state.
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

	        gl.glColor4f(0, 1.0f, 0.0f, 0.5f);

	        gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);
	        // 12 / 3 = 4 vertices; as a strip, bottom-left, top-left, bottom-right and top-right
	        // form two triangles covering the square.
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0,
	                vertices.length / COORDS_PER_VERTEX);

	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    }


	}
	
	private void onDrawFrame(GL10 gl) {
		// The first frame only creates the video and starts "intro.mp4"; update and render begin
		// on the next frame. A failed init is only printed, and `mVideo` stays set, so init is not
		// tried again.
		if (mVideo == null) { 
			mVideo = mActivity.createVideo();
			Log.d(TAG, "mGLThread.mVideo = mActivity.createVideo(); done ");
	        try
	        {
	           Log.d(TAG, "mGLThread.mVideo.init(intro.mp4, 1.0f); start");
	           mVideo.init("intro.mp4", 1.0f);
	           Log.d(TAG, "mGLThread.mVideo.init(intro.mp4, 1.0f); done");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }          

		}else{
	        try
	        {
			mVideo.update();
			mVideo.render(10, 10, 200, 200);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		
		gl.glClearColor(0.0f, 0.0f, 1.0f, 0.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		/**
		 * Now we're ready to draw some 3D objects
		 */

		gl.glMatrixMode(GL10.GL_PROJECTION);
		// Projection is rebuilt from identity every frame, so nothing builds up between frames.
		gl.glLoadIdentity();

		// Load projection matrix
		gl.glFrustumf(-1.7655172f, 1.7655172f, -1.0f, 1.0f, 1.0f, 10.0f);

		// select model-view matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		// reset the matrix
		gl.glLoadIdentity();

		// Puts the square at z = -2, between the frustum's near plane at 1 and far plane at 10.
		gl.glTranslatef(0.0f, 0.0f, -2.0f); // move 2 units INTO the screen
		
		getSquare().draw(gl); // draw square
	}

	@Override
	public void queueKeyEvent(int keyCode, int keyState, int unicodeChar) { }

	@Override
	public void queueMotionEvent(int motionEventType, float x, float y,
			float size, int finger) { }

	@Override
	public void setInputEnabled(boolean inputEnabled) { }

	@Override
	public void setOrientation(int orientation) { }

	@Override
	public void invalidateGraphicsDeviceObjects() { }

	@Override
	public void setPause(boolean pause) { }

	@Override
	public void setActive(boolean isActive) { }

	/**
	 * Not part of `EngineJavaCInterface`; it accepts the text and does nothing with it.
	 */
	public void queueFinishTextEdit(String text) {
	}

}
