/*
 * The start: runs the app under Robolectric, its host here, as a device would. It launches the
 * manifest's launcher activity and then only does the host's part (GameHost) with the clock kept
 * near real time, printing the app's log, until the game ends; EngineJNIActivity.onDestroy then
 * ends the process. After -Dhost.seconds (default 10) the player presses Back, which quits the game.
 */
package com.belvavik.host;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        boolean ok = new JUnitCore().run(Request.method(AppHost.class, "run")).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameHost.sClockStepMs = 10;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        GameHost.launch((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);

        long quitAt = System.currentTimeMillis() + Long.getLong("host.seconds", 10) * 1000;
        boolean quit = false;
        while (GameHost.hasActivities()) {
            GameHost.pump();
            if (!quit && System.currentTimeMillis() > quitAt && GameHost.game() != null) {
                quit = true;
                Activity game = GameHost.game().get();
                game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
    }
}
