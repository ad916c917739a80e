/*
 * Robolectric's runner as the app's host. Robolectric always loads the GL interface inside its
 * sandbox but EGL outside it, so GLSurfaceView's EGL helper, once instrumented, names the
 * sandbox's GL where the EGL stand-in hands out the outer one. Left uninstrumented, the helper
 * passes the context's GL on as a device does. The start and every test run under this runner,
 * so they share one sandbox and the engine stand-in is loaded once.
 */
package com.belvavik.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostTestRunner extends RobolectricTestRunner {
    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("android.opengl.GLSurfaceView$EglHelper")
                .build();
    }
}
