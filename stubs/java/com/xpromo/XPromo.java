/*
 * Stand-in for the XPromo cross-promotion library (xpromo_android.jar) that EngineKDNativeContext
 * looks for at run time. It only keeps whether it was started, for the context that started it.
 */
package com.xpromo;

import android.content.Context;

public final class XPromo {
    private static Context sContext;

    private XPromo() {
    }

    public static synchronized void start(Context context) {
        sContext = context;
    }

    public static synchronized void stop() {
        sContext = null;
    }

    public static synchronized boolean isStarted() {
        return sContext != null;
    }
}
