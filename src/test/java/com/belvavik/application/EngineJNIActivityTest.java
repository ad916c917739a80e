/*
 * Exercises EngineJNIActivity end to end: the splash before the engine, pause and resume of the
 * surface, focus, size and rotation reports, shutdown by the back key, a bad OBB and a failed
 * init, and the calls the engine makes back into the activity for device facts, wake lock,
 * wallpaper, URLs and message boxes. It also covers a Java engine drawing through the GL thread
 * and locale ids. The tests watch the engine through GameHost's log lines and its counts of EGL
 * swaps and GL calls. They wait with GameHost.await, because the engine runs on its own GL thread.
 */
package com.belvavik.application;

import static com.belvavik.host.GameHost.awaitEngineLog;
import static com.belvavik.host.GameHost.engineLog;
import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;

import com.belvavik.host.GameHost;
import com.belvavik.host.ShadowHostWallpaperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.belvavik.host.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(HostTestRunner.class)
public class EngineJNIActivityTest {
    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
    }

    @Test
    public void startShowsTheSplashForItsDelayThenRunsTheEngine() {
        // The time is taken before launch so the splash delay can be checked against the first
        // frame.
        long start = SystemClock.elapsedRealtime();
        EngineJNIActivity activity = GameHost.launch(EngineJNIActivity.class, null).get();
        // The splash view is present right after launch, before the engine has drawn.
        assertNotNull(ReflectionHelpers.getField(activity, "mSplashView"));

        // The init line must show the assets/ prefix and that an AssetManager was passed.
        assertTrue(awaitEngineLog("init apk=").contains("prefix=assets/ assets=set"));
        awaitEngineLog("first frame");
        // The first frame must come no earlier than SPLASH_DELAY_TIME after launch.
        assertTrue(SystemClock.elapsedRealtime() - start >= EngineJNIActivity.SPLASH_DELAY_TIME);
        GameHost.await(() -> ReflectionHelpers.getField(activity, "mSplashView") == null, "splash removed");
        // Once the splash is removed, the GL view is the first child of the main layout.
        assertEquals(activity.mGLView, activity.getMainLayout().getChildAt(0));
        int swaps = GameHost.eglSwapCount();
        // More than five new swaps show the render loop keeps running after the first frame.
        GameHost.await(() -> GameHost.eglSwapCount() > swaps + 5, "frames");
    }

    @Test
    public void pauseReleasesTheSurfaceAndResumeRemakesIt() {
        GameHost.startGame(null);
        ActivityController<EngineJNIActivity> game = GameHost.game();
        // Pausing must make the engine log pause true and leave the view's mEGLSurface null.
        game.pause();
        awaitEngineLog("pause true");
        assertNull(ReflectionHelpers.getField(game.get().mGLView, "mEGLSurface"));
        int swaps = GameHost.eglSwapCount();
        // Twenty pumps give the GL thread room to draw. An unchanged swap count shows no frame is
        // drawn while paused.
        for (int i = 0; i < 20; i++) {
            GameHost.pump();
        }
        assertEquals(swaps, GameHost.eglSwapCount());

        game.resume();
        awaitEngineLog("pause false");
        GameHost.await(() -> GameHost.eglSwapCount() > swaps, "frames after resume");
    }

    @Test
    public void focusAndSurfaceSizeReachTheEngine() {
        EngineJNIActivity activity = GameHost.startGame(null);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The first resize carries the full display size in pixels.
        awaitEngineLog("resize " + metrics.widthPixels + " " + metrics.heightPixels);
        awaitEngineLog("active true");
        // The orientation line must come just before the resize line, one index earlier in the
        // log.
        assertEquals(engineLog().indexOf("orientation " + Surface.ROTATION_0) + 1, engineLog().indexOf("resize " + metrics.widthPixels + " " + metrics.heightPixels));

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        awaitEngineLog("orientation " + Surface.ROTATION_180);
        int swaps = GameHost.eglSwapCount();
        GameHost.await(() -> GameHost.eglSwapCount() > swaps + 2, "frames after the turn");
        // Exactly two orientation lines are allowed: ROTATION_0 at start and ROTATION_180 after
        // the turn. The frames after the turn must not report it again.
        assertEquals(2, engineLog().stream().filter(line -> line.startsWith("orientation")).count());

        // Losing window focus reaches the engine as active false.
        GameHost.game().windowFocusChanged(false);
        awaitEngineLog("active false");
    }

    @Test
    public void releasedBackEndsTheEngineAndTheProcess() {
        EngineJNIActivity activity = GameHost.startGame(null);
        // The previous security manager is kept so finally can restore it even if the loop throws.
        SecurityManager previous = System.getSecurityManager();
        final AtomicInteger exitStatus = new AtomicInteger(-1);
        // This manager permits everything but records the status passed to System.exit and throws,
        // so the test JVM keeps running while the exit code is observed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // Pumps until status 0 is recorded, for at most 5000 rounds. The starting -1 keeps the
            // loop going, and so would any nonzero status, which then fails the assert below.
            for (int i = 0; i < 5000 && exitStatus.get() != 0; i++) {
                try {
                    // The SecurityException from checkExit comes up through pump and is caught
                    // here so pumping can go on.
                    GameHost.pump();
                } catch (SecurityException e) {
                    // onDestroy ends the process
                }
            }
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(0, exitStatus.get());
        // Both halves of the back key (code 4) must reach the engine, and the engine must log done
        // and destroy. containsAll does not check the order.
        assertTrue(engineLog().containsAll(Arrays.asList("key 4 down char 0", "key 4 up char 0", "done", "destroy")));
        assertTrue(activity.isFinishing());
        // mGLThread is cleared once the engine has shut down.
        assertNull(activity.mGLThread);
    }

    @Test
    public void unreadableObbFinishesAndAFailedInitIsReported() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EngineJNIActivity.class)
                .putExtra("KD_OBB_PATH", "/no/such/main.obb");
        EngineJNIActivity activity = Robolectric.buildActivity(EngineJNIActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.mGLThread);

        ActivityController<EngineJNIActivity> failing = Robolectric.buildActivity(EngineJNIActivity.class);
        // mJNIRun is replaced before start so that init reports failure. The activity must then
        // show an alert whose message names EngineJNIGLThread::run().
        failing.get().mJNIRun = new EngineJNILibInterface() {
            @Override
            public boolean init(EngineJNIActivity a, EngineJNIGLThread t, AssetManager m, String apk, String prefix) {
                return false;
            }
        };
        GameHost.start(failing);
        GameHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "error dialog");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("EngineJNIGLThread::run()"));
    }

    @Test
    public void deviceFactsAndServicesAnswerTheEngine() throws Exception {
        final EngineJNIActivity activity = GameHost.startGame(null);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // These getters run on the GL thread, as the engine calls them.
        onGLThread(activity, (Callable<Void>) () -> {
            assertTrue(activity.getInternalDataPath().endsWith("/files/"));
            // A manifest key that exists returns its string, and an unknown key returns null
            // rather than throwing.
            assertEquals("00000-00000", activity.getApplicationManifestString("PW_APPID"));
            assertNull(activity.getApplicationManifestString("NO_SUCH_KEY"));
            assertEquals(Build.MODEL, activity.getDeviceModel());
            // getSdkInt must report 35, the SDK level this run expects.
            assertEquals(35, activity.getSdkInt());
            assertEquals("com.telvator.cfhhgoogfree", activity.getPackageName());
            assertTrue(activity.getProcessMemoryUsage() >= 0 && activity.getFreeMemory() >= 0);
            assertTrue(activity.isInternetConnection());
            assertEquals(metrics.widthPixels, activity.getDisplayWidth());
            assertEquals(metrics.heightPixels, activity.getDisplayHeight());
            assertEquals(metrics.densityDpi, activity.getDisplayDpi());
            activity.setWakeLock(true);
            // Two ARGB pixels passed as a 2 by 1 image. The wallpaper shadow then holds a bitmap 2
            // pixels wide.
            assertTrue(activity.installWallpaper(new int[] { 0xff0000ff, 0xff00ff00 }, 2, 1));
            activity.openUrl("http://example.com/game");
            // The second URL's scheme must lead to an intent with action com.bn.sdk.shop.details
            // and the ean value 123 as an extra, instead of a plain view intent.
            activity.openUrl("nookapps://details?ean=123");
            activity.checkXPromo();
            return null;
        });
        assertTrue(((PowerManager.WakeLock) ReflectionHelpers.getField(activity, "mWakeLock")).isHeld());
        assertEquals(2, ShadowHostWallpaperManager.sWallpaper.getWidth());
        // The intents are started later, so the list is awaited. Their order is not fixed, which
        // is why the swap below is needed.
        GameHost.await(() -> GameHost.sStartedIntents.size() == 2, "browser and shop intents");
        Intent browser = GameHost.sStartedIntents.get(0);
        Intent shop = GameHost.sStartedIntents.get(1);
        // The shop intent carries its ean as an extra and has no data URI, while the browser
        // intent holds the URL as data. If the second intent has data, the two are swapped.
        if (shop.getData() != null) {
            browser = shop;
            shop = GameHost.sStartedIntents.get(0);
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.bn.sdk.shop.details", shop.getAction());
        assertEquals("123", shop.getStringExtra("product_details_ean"));
        // A URL with no scheme still gives an intent whose data string is the text unchanged.
        onGLThread(activity, (Callable<Void>) () -> { activity.openUrl("example.com/news"); return null; });
        GameHost.await(() -> GameHost.sStartedIntents.size() == 3, "schemeless URL's intent");
        assertEquals("example.com/news", GameHost.sStartedIntents.get(2).getDataString());
    }

    @Test
    public void messageBoxesAnswerWithTheButtonPressed() throws Exception {
        final EngineJNIActivity activity = GameHost.startGame(null);
        // -5 marks "no answer yet". It differs from every button index and from the -1 that a
        // stopped box reports.
        final AtomicInteger pressed = new AtomicInteger(-5);
        // showModalMessageBox is expected to block until a button is pressed, so it runs on the GL
        // thread while this thread clicks. Checked exceptions are rethrown unchecked to fit
        // Runnable.
        activity.runOnGLThread(() -> {
            try {
                pressed.set(activity.showModalMessageBox("Title", "Sure?", "Yes", "No", ""));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        GameHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "modal box");
        AlertDialog modal = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the second of Yes and No, so the call returns 1.
        modal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameHost.await(() -> pressed.get() == 1, "second button's index");
        // After the box closes, the engine must log that input is enabled.
        awaitEngineLog("input enabled true");

        final ArrayList<String> buttons = new ArrayList<String>(Arrays.asList("OK"));
        onGLThread(activity, () -> activity.showModalMessageBoxAsync(7, "T", "M", buttons));
        // The async box is recognised as a new dialog by comparing it with the modal box shown
        // before.
        GameHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != modal, "async box");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The async box reports its id 7 and the pressed index 0 to the engine.
        awaitEngineLog("message box 7 button 0");

        // onGLThread hands back the NativeMessageBox returned by showModalMessageBoxAsync.
        // Stopping it before any click must report button -1 for id 8.
        Object stopped = onGLThread(activity, () -> activity.showModalMessageBoxAsync(8, "T", "M", buttons));
        // Waits for mAlert to be set, so the stop acts on a box that is already on screen.
        GameHost.await(() -> ((EngineJNIActivity.NativeMessageBox) stopped).mAlert != null, "shown box");
        activity.showModalMessageBoxAsyncStop(stopped);
        awaitEngineLog("message box 8 button -1");
    }

    @Test
    public void javaEngineDrawsItsSceneThroughTheGLThread() {
        ActivityController<EngineJNIActivity> controller = Robolectric.buildActivity(EngineJNIActivity.class);
        // EngineJavaFromInterface is set before start. Its scene must issue more than two new
        // glDrawArrays calls and at least one glClear.
        controller.get().mJNIRun = new EngineJavaFromInterface();
        int draws = GameHost.glCallCount("glDrawArrays");
        GameHost.start(controller);
        GameHost.await(() -> GameHost.glCallCount("glDrawArrays") > draws + 2, "the test scene");
        assertTrue(GameHost.glCallCount("glClear") > 0);
    }

    @Test
    public void localeIdFollowsTheEngineRules() {
        EngineJNIActivity activity = Robolectric.buildActivity(EngineJNIActivity.class).get();
        // Each row holds language, country and expected id. zh-TW gives CH, pt-PT gives PTEU while
        // pt-BR gives PT, and an empty locale falls back to EN.
        String[][] cases = { { "ja", "JP", "JP" }, { "ko", "KR", "KR" }, { "zh", "TW", "CH" }, { "pt", "PT", "PTEU" },
            { "pt", "BR", "PT" }, { "de", "DE", "DE" }, { "", "", "EN" } };
        for (String[] c : cases) {
            // The JVM default locale is changed for each case and not restored afterwards.
            Locale.setDefault(new Locale(c[0], c[1]));
            assertEquals(c[2], activity.getSystemLocaleId());
        }
    }
}
