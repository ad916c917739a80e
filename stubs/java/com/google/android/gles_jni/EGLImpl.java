/*
 * Stand-in for the device's EGL (com.google.android.gles_jni.EGLImpl, which EGLContext.getEGL()
 * builds). Robolectric has no EGL, and it loads javax.microedition.khronos and this package outside
 * its sandbox, so no shadow reaches them: this plain class comes before android-all on the class
 * path instead. One display, a fixed set of configs chosen by the attributes asked, contexts,
 * window and pbuffer surfaces, make-current per thread, swap and per-thread errors. Nothing is
 * drawn.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EGLImpl implements EGL10, EGL11 {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    static class Display extends EGLDisplay {
        int initCount;
    }

    static class Config extends EGLConfig {
        final int[] attributes;

        Config(int red, int green, int blue, int alpha, int depth, int stencil) {
            // Real EGL also answers EGL_CONFIG_ID, EGL_NATIVE_VISUAL_ID, the pbuffer limits and
            // its other config attributes, but this stub keeps only the pairs listed here, so
            // eglGetConfigAttrib fails with EGL_BAD_ATTRIBUTE for any other.
            attributes = new int[] {
                EGL_RED_SIZE, red, EGL_GREEN_SIZE, green, EGL_BLUE_SIZE, blue, EGL_ALPHA_SIZE, alpha,
                EGL_BUFFER_SIZE, red + green + blue + alpha, EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, stencil,
                EGL_RENDERABLE_TYPE, 1 | 4, EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT,
                EGL_SAMPLES, 0, EGL_SAMPLE_BUFFERS, 0, EGL_CONFIG_CAVEAT, EGL_NONE, EGL_LEVEL, 0 };
        }

        int get(int attribute) {
            for (int i = 0; i < attributes.length; i += 2) {
                if (attributes[i] == attribute) {
                    return attributes[i + 1];
                }
            }
            return -1;
        }
    }

    static class Surface extends EGLSurface {
        final Object nativeWindow;
        final int width;
        final int height;
        boolean destroyed;

        Surface(Object nativeWindow, int width, int height) {
            this.nativeWindow = nativeWindow;
            this.width = width;
            this.height = height;
        }
    }

    private static final Display sDisplay = new Display();
    private static final List<Config> sConfigs = new ArrayList<Config>();
    private static final List<EGLContextImpl> sContexts = new CopyOnWriteArrayList<EGLContextImpl>();
    private static final ThreadLocal<Integer> sError = new ThreadLocal<Integer>();
    private static final ThreadLocal<Object[]> sCurrent = new ThreadLocal<Object[]>();
    private static volatile int sSwapCount;

    static {
        int[][] colors = { { 5, 6, 5, 0 }, { 4, 4, 4, 4 }, { 8, 8, 8, 0 }, { 8, 8, 8, 8 } };
        for (int[] c : colors) {
            for (int depth : new int[] { 0, 16, 24 }) {
                for (int stencil : new int[] { 0, 8 }) {
                    sConfigs.add(new Config(c[0], c[1], c[2], c[3], depth, stencil));
                }
            }
        }
    }

    /** Marks every context made so far as lost, as a device does when it drops its GL state. */
    public static void loseContexts() {
        for (EGLContextImpl context : sContexts) {
            context.lost = true;
        }
    }

    /** How many buffers were swapped successfully so far. */
    public static int getSwapCount() {
        return sSwapCount;
    }

    private static boolean fail(int error) {
        sError.set(error);
        return false;
    }

    private static boolean ready(EGLDisplay display) {
        if (display != sDisplay) {
            return fail(EGL_BAD_DISPLAY);
        }
        if (sDisplay.initCount <= 0) {
            return fail(EGL_NOT_INITIALIZED);
        }
        return true;
    }

    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return sDisplay;
    }

    public synchronized boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (display != sDisplay) {
            return fail(EGL_BAD_DISPLAY);
        }
        sDisplay.initCount++;
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    public synchronized boolean eglTerminate(EGLDisplay display) {
        if (display != sDisplay) {
            return fail(EGL_BAD_DISPLAY);
        }
        if (sDisplay.initCount > 0) {
            sDisplay.initCount--;
        }
        return true;
    }

    /**
     * Every attribute here is an at-least match, and bit masks must contain the wanted bits,
     * whereas the EGL spec matches EGL_LEVEL and EGL_CONFIG_CAVEAT exactly.
     */
    private static boolean matches(Config config, int[] attribList) {
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
            int wanted = attribList[i + 1];
            int value = config.get(attribList[i]);
            if (attribList[i] == EGL_RENDERABLE_TYPE || attribList[i] == EGL_SURFACE_TYPE) {
                if ((value & wanted) != wanted) {
                    return false;
                }
            } else if (wanted != EGL_DONT_CARE && value != -1 && value < wanted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches come back in list order, smallest first (5/6/5 with no depth before 8/8/8/8 with
     * depth 24), unlike EGL, which sorts them by the spec's rules (more bits first for the colour
     * channels asked for).
     */
    public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (!ready(display)) {
            return false;
        }
        if (numConfig == null || numConfig.length < 1) {
            return fail(EGL_BAD_PARAMETER);
        }
        int count = 0;
        for (Config config : sConfigs) {
            if (matches(config, attribList)) {
                if (configs != null) {
                    if (count >= configSize) {
                        break;
                    }
                    configs[count] = config;
                }
                count++;
            }
        }
        numConfig[0] = count;
        return true;
    }

    public synchronized boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        if (!ready(display)) {
            return false;
        }
        if (!(config instanceof Config)) {
            return fail(EGL_BAD_CONFIG);
        }
        int v = ((Config) config).get(attribute);
        if (v == -1) {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = v;
        return true;
    }

    /**
     * shareContext is ignored here, so a bad share context is never reported.
     */
    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        if (!ready(display)) {
            return EGL_NO_CONTEXT;
        }
        if (!(config instanceof Config)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        int version = 1;
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
            if (attribList[i] == EGL_CONTEXT_CLIENT_VERSION) {
                version = attribList[i + 1];
            }
        }
        EGLContextImpl context = new EGLContextImpl(0);
        context.version = version;
        sContexts.add(context);
        return context;
    }

    public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (!ready(display)) {
            return false;
        }
        if (!sContexts.remove(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        return true;
    }

    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        if (!ready(display)) {
            return EGL_NO_SURFACE;
        }
        if (nativeWindow == null) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        // A window surface here is 0 by 0, and eglQuerySurface reports that, where real EGL takes
        // the native window's size.
        return new Surface(nativeWindow, 0, 0);
    }

    public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        if (!ready(display)) {
            return EGL_NO_SURFACE;
        }
        int width = 0;
        int height = 0;
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
            if (attribList[i] == EGL_WIDTH) {
                width = attribList[i + 1];
            } else if (attribList[i] == EGL_HEIGHT) {
                height = attribList[i + 1];
            }
        }
        return new Surface(null, width, height);
    }

    public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        fail(EGL_BAD_MATCH);
        return EGL_NO_SURFACE;
    }

    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        if (!ready(display)) {
            return false;
        }
        if (!(surface instanceof Surface) || ((Surface) surface).destroyed) {
            return fail(EGL_BAD_SURFACE);
        }
        ((Surface) surface).destroyed = true;
        return true;
    }

    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        Object[] current = sCurrent.get();
        if (context == EGL_NO_CONTEXT && draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE) {
            if (current != null) {
                ((EGLContextImpl) current[0]).owner = null;
            }
            sCurrent.remove();
            return true;
        }
        if (!ready(display)) {
            return false;
        }
        if (!sContexts.contains(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        for (EGLSurface surface : new EGLSurface[] { draw, read }) {
            if (!(surface instanceof Surface) || ((Surface) surface).destroyed) {
                return fail(EGL_BAD_SURFACE);
            }
        }
        EGLContextImpl impl = (EGLContextImpl) context;
        if (impl.owner != null && impl.owner != Thread.currentThread()) {
            return fail(EGL_BAD_ACCESS);
        }
        if (current != null) {
            ((EGLContextImpl) current[0]).owner = null;
        }
        impl.owner = Thread.currentThread();
        sCurrent.set(new Object[] { context, draw, read });
        return true;
    }

    public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        if (!ready(display)) {
            return false;
        }
        if (!(surface instanceof Surface) || ((Surface) surface).destroyed) {
            return fail(EGL_BAD_SURFACE);
        }
        Object[] current = sCurrent.get();
        if (current == null || current[1] != surface) {
            return fail(EGL_BAD_SURFACE);
        }
        if (((EGLContextImpl) current[0]).lost) {
            return fail(EGL_CONTEXT_LOST);
        }
        sSwapCount++;
        return true;
    }

    /**
     * Only EGL_WIDTH and EGL_HEIGHT are answered here, where real EGL also answers EGL_CONFIG_ID,
     * EGL_RENDER_BUFFER and its other surface attributes.
     */
    public synchronized boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        if (!ready(display)) {
            return false;
        }
        if (!(surface instanceof Surface)) {
            return fail(EGL_BAD_SURFACE);
        }
        if (attribute == EGL_WIDTH || attribute == EGL_HEIGHT) {
            value[0] = attribute == EGL_WIDTH ? ((Surface) surface).width : ((Surface) surface).height;
            return true;
        }
        return fail(EGL_BAD_ATTRIBUTE);
    }

    /**
     * Only EGL_CONTEXT_CLIENT_VERSION is answered, where EGL 1.4 also answers EGL_CONFIG_ID,
     * EGL_CONTEXT_CLIENT_TYPE and EGL_RENDER_BUFFER.
     */
    public synchronized boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        if (!ready(display)) {
            return false;
        }
        if (!sContexts.contains(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        if (attribute != EGL_CONTEXT_CLIENT_VERSION) {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = ((EGLContextImpl) context).version;
        return true;
    }

    public synchronized String eglQueryString(EGLDisplay display, int name) {
        if (!ready(display)) {
            return null;
        }
        // The strings are fixed, and EGL_CLIENT_APIS, which EGL 1.4 defines, gives
        // EGL_BAD_PARAMETER here.
        switch (name) {
        case EGL_VENDOR:
            return "stand-in";
        case EGL_VERSION:
            return "1.4";
        case EGL_EXTENSIONS:
            return "";
        default:
            fail(EGL_BAD_PARAMETER);
            return null;
        }
    }

    public synchronized EGLContext eglGetCurrentContext() {
        Object[] current = sCurrent.get();
        return current == null ? EGL_NO_CONTEXT : (EGLContext) current[0];
    }

    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return sCurrent.get() == null ? EGL_NO_DISPLAY : sDisplay;
    }

    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        Object[] current = sCurrent.get();
        return current == null ? EGL_NO_SURFACE : (EGLSurface) current[readdraw == EGL_READ ? 2 : 1];
    }

    /** Returns the calling thread's last error and clears it. */
    public int eglGetError() {
        Integer error = sError.get();
        sError.remove();
        return error == null ? EGL_SUCCESS : error;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return fail(EGL_BAD_NATIVE_PIXMAP);
    }

    public boolean eglReleaseThread() {
        return eglMakeCurrent(sDisplay, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
