/*
 * Plays a video through EngineJNIVideo as the engine would, calling init, update, render and
 * release on the GL thread. It checks the MediaPlayer state and volume and where the video's view
 * sits in the main layout. Pausing and resuming the activity must pause and restart the player,
 * release must end it and detach its view, and init on a missing file must throw IOException.
 */
package com.belvavik.application;

import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import com.belvavik.host.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(HostTestRunner.class)
public class EngineJNIVideoTest {
    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
    }

    @Test
    public void aVideoPlaysAtItsPlacePausesWithTheGameAndIsGoneOnceReleased() throws Exception {
        // Every media source gets a 60000 ms duration and no preparation delay, so the player can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        EngineJNIActivity a = GameHost.startGame(null);
        EngineJNIVideo video = onGLThread(a, () -> {
            EngineJNIVideo v = a.createVideo();
            v.init("intro.mp4", 0.5f);
            v.update();
            // render places the video at left 10 and top 20 with size 200 by 100, which is checked
            // on the view after a pump.
            v.render(10, 20, 200, 100);
            return v;
        });
        GameHost.pump();
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(video, "mPlayer"));
        assertEquals(State.STARTED, player.getState());
        assertEquals(0.5f, player.getLeftVolume(), 0);
        // The video's view is expected to be the last child of the main layout.
        View view = a.getMainLayout().getChildAt(a.getMainLayout().getChildCount() - 1);
        GameHost.pump();
        assertEquals("10 20 200 100", view.getLeft() + " " + view.getTop() + " " + view.getWidth() + " " + view.getHeight());

        GameHost.game().pause();
        // Pausing the game pauses the player at once, with no pump in between.
        assertEquals(State.PAUSED, player.getState());
        GameHost.game().resume();
        assertEquals(State.STARTED, player.getState());

        onGLThread(a, () -> {
            video.release();
            return null;
        });
        // release finishes later. The video must leave mVideos, the player must reach END and the
        // view must have no parent.
        GameHost.await(() -> !a.mVideos.contains(video), "the video gone");
        assertEquals(State.END, player.getState());
        assertNull(view.getParent());
        // The IOException thrown by init on the GL thread reaches this thread as the same type.
        try {
            onGLThread(a, () -> {
                a.createVideo().init("missing.mp4", 1);
                return null;
            });
            fail();
        } catch (IOException expected) {
        }
    }
}
