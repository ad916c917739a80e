package com.belvavik.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * The launch chain, through the start in a JVM of its own: Robolectric loads the GL interface
 * inside its sandbox and EGL outside it, and only a JVM that starts with the launcher gives
 * GLSurfaceView its GL the way the device does.
 */
public class EngineLaunchChainTest {
    @Test
    public void theStartRunsFromTheLauncherThroughTheDownloaderToTheGameAndQuits() throws Exception {
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED",
                "-Dhost.seconds=1", "-cp", System.getProperty("java.class.path"), "com.belvavik.host.AppHost")
                .redirectErrorStream(true).start();
        String log = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(log, 0, start.waitFor());
        String[] chain = { "I/EngineGPUInfo: Supported texture formats = none", "D/EngineDownloaderActivity: expansion file",
            "I/libapplication: first frame", "I/libapplication: key 4 up", "W/EngineJNIActivity: done onDestroy()" };
        int at = 0;
        for (String step : chain) {
            at = log.indexOf(step, at);
            assertTrue(step, at >= 0);
        }
    }
}
