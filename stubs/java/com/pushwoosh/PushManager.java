/*
 * Stand-in for the Pushwoosh push client that EnginePushwoosh uses. There is no push server:
 * registration gives this device a token made on first use, tags are kept in memory, and a push
 * arrives only when a test calls receivePush; it reaches the app only while the app listens.
 */
package com.pushwoosh;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PushManager {
    /** Extra of an intent that opened a push: the push's message. */
    public static final String PUSH_RECEIVE_EVENT = "PUSH_RECEIVE_EVENT";

    public interface RegistrationListener {
        void onRegistered(String token);
    }

    public interface PushListener {
        void onPushReceived(String message);
    }

    private static String sToken;
    private static volatile PushListener sListener;
    private static final Map<String, Object> sTags = Collections.synchronizedMap(new HashMap<String, Object>());
    private static final List<String> sOpened = Collections.synchronizedList(new ArrayList<String>());

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PushManager(Context context, String appId, String projectId) {
        if (appId == null || projectId == null) {
            throw new IllegalArgumentException("app id and project id are needed");
        }
    }

    /** Registers this device; the listener gets its token on the main thread. */
    public void registerForPushNotifications(final RegistrationListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onRegistered(getPushToken());
            }
        });
    }

    public synchronized static String getPushToken() {
        if (sToken == null) {
            sToken = UUID.randomUUID().toString().replace("-", "");
        }
        return sToken;
    }

    public void startTrackingPushes(PushListener listener) {
        sListener = listener;
    }

    public void stopTrackingPushes() {
        sListener = null;
    }

    public void sendTags(Map<String, Object> tags) {
        sTags.putAll(tags);
    }

    /** Returns the message of a push that opened intent and counts it as opened, else null. */
    public String onPushOpened(Intent intent) {
        String message = intent == null ? null : intent.getStringExtra(PUSH_RECEIVE_EVENT);
        if (message != null) {
            sOpened.add(message);
            intent.removeExtra(PUSH_RECEIVE_EVENT);
        }
        return message;
    }

    /** A push from the server: true when a listening app got it (on the main thread). */
    public static boolean receivePush(final String message) {
        final PushListener listener = sListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onPushReceived(message);
                }
            });
        }
        return listener != null;
    }

    public static Map<String, Object> getTags() {
        return sTags;
    }

    public static List<String> getOpenedPushes() {
        return sOpened;
    }
}
