/*
 * Stand-in for the BFG SDK's notification centre (NSNotificationCenter). Each SDK session
 * (BfgSdk.initialize) has a new one. A posted notification is delivered on the main thread to each
 * observer of its name: the public method named when the observer was added gets the notification.
 */
package com.bfg.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NSNotificationCenter {
    private static NSNotificationCenter sDefault = new NSNotificationCenter();

    /** {observer, method name, notification name} */
    private final List<Object[]> mObservers = new ArrayList<Object[]>();

    public static synchronized NSNotificationCenter defaultCenter() {
        return sDefault;
    }

    static synchronized void newSession() {
        sDefault = new NSNotificationCenter();
    }

    public synchronized void addObserver(Object observer, String method, String name) {
        mObservers.add(new Object[] { observer, method, name });
    }

    public synchronized void removeObserver(Object observer) {
        for (int i = mObservers.size() - 1; i >= 0; --i) {
            if (mObservers.get(i)[0] == observer) {
                mObservers.remove(i);
            }
        }
    }

    public synchronized int observerCount() {
        return mObservers.size();
    }

    public void postNotification(final String name, Object object) {
        final NSNotification notification = new NSNotification(object);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<Object[]> observers;
                synchronized (NSNotificationCenter.this) {
                    observers = new ArrayList<Object[]>(mObservers);
                }
                for (Object[] o : observers) {
                    if (name.equals(o[2])) {
                        try {
                            o[0].getClass().getMethod((String) o[1], Object.class).invoke(o[0], notification);
                        } catch (Exception e) {
                            throw new RuntimeException("Observer " + o[1] + " of " + name + " failed", e);
                        }
                    }
                }
            }
        });
    }
}
