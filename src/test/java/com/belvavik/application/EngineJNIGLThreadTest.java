/*
 * Checks how EngineJNIGLThread handles surfaces, lost EGL contexts and exit. Frames must wait for
 * a surface after a pause and resume that brought none. A lost context must make the engine
 * invalidate its graphics objects and then draw again. setExiting while paused must end the engine
 * without finishing the activity.
 */
package com.belvavik.application;

import static com.belvavik.host.GameHost.awaitEngineLog;
import static com.belvavik.host.GameHost.engineLog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;

import com.belvavik.host.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.belvavik.host.HostTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(HostTestRunner.class)
public class EngineJNIGLThreadTest {
    /**
     * Set only by the test that builds its own activity. tearDown asks that thread to exit and
     * waits for it to die before stopGame.
     */
    private Thread mGLThread;

    @After
    public void tearDown() throws Exception {
        if (mGLThread != null) {
            ((EngineJNIGLThread) mGLThread).setExiting();
            GameHost.await(() -> !mGLThread.isAlive(), "GL thread end");
        }
        GameHost.stopGame();
    }

    @Test
    public void framesWaitForASurfaceAfterAPauseWithoutOne() {
        // Built through Robolectric directly rather than through GameHost. The test expects no
        // frame until it supplies a surface by hand below.
        ActivityController<EngineJNIActivity> game = Robolectric.buildActivity(EngineJNIActivity.class).setup();
        EngineJNIActivity activity = game.get();
        mGLThread = activity.mGLThread;
        game.pause();
        awaitEngineLog("pause true");
        game.resume();
        awaitEngineLog("pause false");
        // Ten pumps after resume must still bring no first frame.
        for (int i = 0; i < 10; i++) {
            GameHost.pump();
        }
        assertFalse(engineLog().contains("first frame"));

        SurfaceHolder holder = activity.mGLView.getHolder();
        // Calling the SurfaceHolder callbacks directly supplies a 320 by 200 surface. The first
        // frame then follows, and the engine is told that size.
        activity.mGLView.surfaceCreated(holder);
        activity.mGLView.surfaceChanged(holder, 1, 320, 200);
        awaitEngineLog("first frame");
        assertTrue(engineLog().contains("resize 320 200"));
    }

    @Test
    public void aLostContextIsMadeAgainAndTheEngineReloadsItsObjects() {
        GameHost.startGame(null);
        // After the contexts are lost, the engine must log that it invalidates its graphics
        // objects. More than two further swaps then show frames on the new context.
        GameHost.loseEglContexts();
        awaitEngineLog("invalidate graphics objects");
        int swaps = GameHost.eglSwapCount();
        GameHost.await(() -> GameHost.eglSwapCount() > swaps + 2, "frames on the new context");
    }

    @Test
    public void exitWhilePausedEndsTheEngineWithoutQuittingTheActivity() {
        EngineJNIActivity activity = GameHost.startGame(null);
        Thread glThread = activity.mGLThread;
        GameHost.game().pause();
        awaitEngineLog("pause true");
        // setExiting while paused: the thread must end and the engine must log done, and even
        // after ten pumps the activity must not be finishing.
        activity.mGLThread.setExiting();
        GameHost.await(() -> !glThread.isAlive(), "GL thread end");
        for (int i = 0; i < 10; i++) {
            GameHost.pump();
        }
        assertTrue(engineLog().contains("done"));
        assertFalse(activity.isFinishing());
    }
}
