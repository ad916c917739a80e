/*
 * The start: runs the app under Robolectric, its host here, as a device would. It launches the
 * manifest's launcher activity and then only does the host's part (GameHost) with the clock kept
 * near real time, printing the app's log, until the game ends; EngineJNIActivity.onDestroy then
 * ends the process. The player presses Back once the game has run -Dhost.seconds (default 10)
 * from its first frame, which quits it.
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

        long playFor = Long.getLong("host.seconds", 10) * 1000;
        long quitAt = 0;
        boolean quit = false;
        while (GameHost.hasActivities()) {
            GameHost.pump();
            if (quitAt == 0 && GameHost.engineLog().contains("first frame")) {
                quitAt = System.currentTimeMillis() + playFor;
            }
            if (!quit && quitAt != 0 && System.currentTimeMillis() > quitAt) {
                quit = true;
                Activity game = GameHost.game().get();
                game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
    }
}
