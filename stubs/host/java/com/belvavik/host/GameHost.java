/*
 * Stand-in for the device's window system and activity manager, with Robolectric as the app's
 * host: it starts each activity the app asks for, gives windows focus, creates and sizes the
 * surfaces of their SurfaceViews, runs the main looper with Robolectric's clock and tears down
 * activities that finish. The start (AppHost) and the tests drive the app through it.
 */
package com.belvavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belvavik.application.EngineJNIActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import javax.microedition.khronos.egl.EGLContext;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class GameHost {
    public static final String ENGINE_TAG = "libapplication";

    /** Robolectric clock time that passes in one host step; the start keeps it near real time. */
    public static long sClockStepMs = 50;
    private static final long TIMEOUT_MS = 30000;

    private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<ActivityController<? extends Activity>>();
    private static final Set<SurfaceView> sSurfaces = new HashSet<SurfaceView>();
    private static ActivityController<EngineJNIActivity> sGame;
    /** Every activity intent the app started, in order, the ones no activity of the app handles too. */
    public static final List<Intent> sStartedIntents = new ArrayList<Intent>();

    private GameHost() {
    }

    /** Starts an activity as the activity manager does: created, resumed, visible and focused. */
    public static <A extends Activity> ActivityController<A> launch(Class<A> activityClass, Intent intent) {
        return start(Robolectric.buildActivity(activityClass, intent));
    }

    /** Starts an activity built by the caller, who may set it up before its onCreate. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> start(ActivityController<A> controller) {
        controller.setup();
        controller.windowFocusChanged(true);
        sActivities.add(controller);
        if (controller.get() instanceof EngineJNIActivity) {
            sGame = (ActivityController<EngineJNIActivity>) controller;
        }
        createSurfaces(controller.get());
        return controller;
    }

    /** Starts EngineJNIActivity and pumps until the engine stand-in has drawn its first frame. */
    public static EngineJNIActivity startGame(Intent intent) {
        EngineJNIActivity game = launch(EngineJNIActivity.class, intent).get();
        awaitEngineLog("first frame");
        return game;
    }

    public static ActivityController<EngineJNIActivity> game() {
        return sGame;
    }

    /** One host step: surfaces, started and finished activities, main looper, clock. */
    @SuppressWarnings("unchecked")
    public static void pump() {
        for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(sActivities)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                sActivities.remove(controller);
                controller.pause().stop().destroy();
            } else {
                createSurfaces(activity);
            }
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            sStartedIntents.add(started);
        }
        if (started != null && started.getComponent() != null) {
            try {
                Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                launch(activityClass, started);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sClockStepMs));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether any activity the host started is still running. */
    public static boolean hasActivities() {
        return !sActivities.isEmpty();
    }

    public static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; engine log: " + engineLog());
            }
            pump();
        }
    }

    public static List<String> engineLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE_TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    public static String awaitEngineLog(final String text) {
        final String[] found = new String[1];
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (String line : engineLog()) {
                    if (line.contains(text)) {
                        found[0] = line;
                        return true;
                    }
                }
                return false;
            }
        }, "engine log line '" + text + "'");
        return found[0];
    }

    /** Runs call on the game's GL thread, as the native engine calls into Java, and returns its result. */
    @SuppressWarnings("unchecked")
    public static <T> T onGLThread(EngineJNIActivity activity, final Callable<T> call) throws Exception {
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnGLThread(new Runnable() {
            public void run() {
                try {
                    result[0] = call.call();
                } catch (Throwable e) {
                    result[1] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.await(2, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the GL thread");
            }
            pump();
        }
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        return (T) result[0];
    }

    /** Ends the running game's GL thread without ending the process. */
    public static void stopGame() throws InterruptedException {
        if (sGame != null && sGame.get().mGLThread != null) {
            Thread glThread = sGame.get().mGLThread;
            sGame.get().mGLThread.setExiting();
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (glThread.isAlive()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("The GL thread did not end");
                }
                pump();
            }
        }
        sGame = null;
        sActivities.clear();
        sSurfaces.clear();
        sStartedIntents.clear();
    }

    /** Sets what the GL stand-in's glGetString answers for name. */
    public static void setGLString(int name, String value) {
        glStandIn("EGLContextImpl", "setGLString", MethodType.methodType(void.class, int.class, String.class), name, value);
    }

    /** How many calls of the named GL method the GL stand-in got. */
    public static int glCallCount(String method) {
        return (Integer) glStandIn("EGLContextImpl", "getCallCount", MethodType.methodType(int.class, String.class), method);
    }

    /** How many buffers the EGL stand-in swapped. */
    public static int eglSwapCount() {
        return (Integer) glStandIn("EGLImpl", "getSwapCount", MethodType.methodType(int.class));
    }

    /** Loses every EGL context, as a device that drops its GL state does. */
    public static void loseEglContexts() {
        glStandIn("EGLImpl", "loseContexts", MethodType.methodType(void.class));
    }

    /**
     * The EGL/GL stand-in is loaded outside Robolectric's sandbox, which has its own copy of its
     * package, so its statics are reached through the class EGL really uses. A method handle
     * resolves that one method only: reflecting on all of them would load the GL interface outside
     * the sandbox before the sandbox's first EGLContext.getGL() has bound both loaders to it.
     */
    private static Object glStandIn(String className, String method, MethodType type, Object... args) {
        try {
            ClassLoader loader = EGLContext.getEGL().getClass().getClassLoader();
            Class<?> standIn = Class.forName("com.google.android.gles_jni." + className, true, loader);
            return MethodHandles.publicLookup().findStatic(standIn, method, type).invokeWithArguments(args);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** The window system's part: each new SurfaceView gets a surface the size of the display. */
    private static void createSurfaces(Activity activity) {
        List<SurfaceView> views = new ArrayList<SurfaceView>();
        collectSurfaceViews(activity.getWindow().getDecorView(), views);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        for (SurfaceView view : views) {
            if (sSurfaces.add(view)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
            }
        }
    }

    private static void collectSurfaceViews(View view, List<SurfaceView> views) {
        if (view instanceof SurfaceView) {
            views.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectSurfaceViews(group.getChildAt(i), views);
            }
        }
    }
}
