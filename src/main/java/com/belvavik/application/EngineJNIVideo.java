package com.belvavik.application;

import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.belvavik.annotation.UsedByNativeCode;

/**
 * A video from the assets, played by MediaPlayer in a SurfaceView over the game. The engine calls
 * init, update, render and release on the GL thread; the activity pauses and resumes it on the UI
 * thread. The view is touched on the UI thread only.
 */
public class EngineJNIVideo {
    private static final String TAG = "EngineJNIVideo";

    private final EngineJNIActivity mActivity;
    private MediaPlayer mPlayer;
    private boolean mStarted;
    // Held back by the activity's pause or a lost window focus, and whether playback was running then.
    private boolean mActivityPaused;
    private boolean mFocusLost;
    private boolean mPaused;
    private boolean mHeld;
    private Rect mPlace;
    private SurfaceView mView;

    public EngineJNIVideo(EngineJNIActivity activity) {
        mActivity = activity;
    }

    @UsedByNativeCode
    public synchronized void init(String assetName, float volume) throws Exception {
        AssetFileDescriptor afd = mActivity.getAssets().openFd(assetName);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setVolume(volume, volume);
            player.prepare();
        } catch (Exception e) {
            player.release();
            throw e;
        } finally {
            afd.close();
        }
        mPlayer = player;
        Log.d(TAG, "init " + assetName + " volume " + volume);
    }

    /**
     * Starts playback on the first call; afterwards the player runs on by itself.
     */
    @UsedByNativeCode
    public synchronized void update() {
        if (mPlayer != null && !mStarted && !mPaused) {
            mPlayer.start();
            mStarted = true;
        }
    }

    @UsedByNativeCode
    public void render(int x, int y, int width, int height) {
        final Rect place = new Rect(x, y, x + width, y + height);
        if (mPlayer == null || place.equals(mPlace)) {
            return;
        }
        mPlace = place;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                show(place);
            }
        });
    }

    private void show(Rect place) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(place.width(), place.height());
        params.leftMargin = place.left;
        params.topMargin = place.top;
        if (mView != null) {
            mView.setLayoutParams(params);
            return;
        }
        mView = new SurfaceView(mActivity);
        // Over the game's own surface.
        mView.setZOrderMediaOverlay(true);
        mView.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                setDisplay(holder);
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                setDisplay(null);
            }
        });
        mActivity.getMainLayout().addView(mView, params);
    }

    private synchronized void setDisplay(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    private synchronized void updatePaused() {
        boolean paused = mActivityPaused || mFocusLost;
        mPaused = paused;
        if (mPlayer == null) {
            return;
        }
        if (paused && mPlayer.isPlaying()) {
            mPlayer.pause();
            mHeld = true;
        } else if (!paused && mHeld) {
            mPlayer.start();
            mHeld = false;
        }
    }

    public synchronized void onPause() {
        mActivityPaused = true;
        updatePaused();
    }

    public synchronized void onResume() {
        mActivityPaused = false;
        updatePaused();
    }

    public synchronized void onWindowFocusChanged(boolean hasFocus) {
        mFocusLost = !hasFocus;
        updatePaused();
    }

    /**
     * Frees the player, then removes the view and leaves the activity's list on the UI thread.
     */
    @UsedByNativeCode
    public synchronized void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mView != null) {
                    mActivity.getMainLayout().removeView(mView);
                    mView = null;
                }
                mActivity.deleteVideo(EngineJNIVideo.this);
            }
        });
    }
}
