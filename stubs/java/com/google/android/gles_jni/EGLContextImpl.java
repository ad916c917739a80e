/*
 * Stand-in for the device's EGL context (com.google.android.gles_jni.EGLContextImpl): see
 * EGLImpl. Its getGL gives a GL10/GL11 stand-in that draws nothing, answers glGetString with
 * strings a test may set, glGetError with GL_NO_ERROR, and counts the calls it gets. Tests run
 * inside Robolectric's sandbox, which has its own copy of this package: they reach these statics
 * through the class EGLContext.getEGL() really uses (GameHost does).
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EGLContextImpl extends EGLContext {
    private static final Map<Integer, String> sStrings = new ConcurrentHashMap<Integer, String>();
    private static final Map<String, Integer> sCalls = new ConcurrentHashMap<String, Integer>();

    int version;
    volatile boolean lost;
    Thread owner;
    private GL mGL;

    static {
        setGLString(GL10.GL_VENDOR, "stand-in");
        setGLString(GL10.GL_RENDERER, "stand-in renderer");
        setGLString(GL10.GL_VERSION, "OpenGL ES 2.0");
        setGLString(GL10.GL_EXTENSIONS, "");
    }

    /** EGL10 makes EGL_NO_CONTEXT with handle 0; the stand-in keeps no native handle. */
    public EGLContextImpl(long handle) {
    }

    /** Sets what glGetString answers for name (GL_VENDOR, GL_RENDERER, GL_EXTENSIONS, ...). */
    public static void setGLString(int name, String value) {
        sStrings.put(name, value);
    }

    /** How many times GL calls named method were made on any context's GL. */
    public static int getCallCount(String method) {
        Integer count = sCalls.get(method);
        return count == null ? 0 : count;
    }

    @Override
    public synchronized GL getGL() {
        if (mGL == null) {
            mGL = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (method.getDeclaringClass() == Object.class) {
                            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "GL stand-in";
                        }
                        sCalls.merge(name, 1, Integer::sum);
                        if (name.equals("glGetString")) {
                            return sStrings.get(args[0]);
                        }
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                    }
                });
        }
        return mGL;
    }
}
