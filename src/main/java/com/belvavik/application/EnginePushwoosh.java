/*
 * Wraps one PushManager built from two manifest meta-data values, each of which is null when
 * missing. Registration is asynchronous: the token arrives in a callback and is posted to the
 * engine. onResume and onPause start and stop tracking with a listener that only logs incoming
 * messages.
 */
package com.belvavik.application;

import android.content.Intent;
import android.util.Log;

import com.pushwoosh.PushManager;

import java.util.Map;

/**
 * Push notifications through Pushwoosh, with the app and project ids from the meta-data PW_APPID
 * and PW_PROJECT_ID. The registration token goes to the engine on the GL thread.
 */
public class EnginePushwoosh {
    private static final String TAG = "EnginePushwoosh";

    private final EngineJNIActivity mActivity;
    private final PushManager mPushManager;

    /**
     * Kept in a field, so the same listener instance is handed to startTrackingPushes on every
     * resume.
     */
    private final PushManager.PushListener mPushListener = new PushManager.PushListener() {
        public void onPushReceived(String message) {
            Log.i(TAG, "push received: " + message);
        }
    };

    public EnginePushwoosh(EngineJNIActivity activity) {
        mActivity = activity;
        mPushManager = new PushManager(activity,
                EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(activity, "PW_APPID"),
                EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(activity, "PW_PROJECT_ID"));
    }

    public void registerForPushNotifications() {
        mPushManager.registerForPushNotifications(new PushManager.RegistrationListener() {
            public void onRegistered(final String token) {
                Log.i(TAG, "registered, token " + token);
                // Posted rather than called directly, so the engine receives the token on the GL
                // thread, whichever thread runs this callback.
                mActivity.runOnGLThread(new Runnable() {
                    public void run() {
                        mActivity.mJNIRun.onPushNotificationDeviceTokenReceived(token);
                    }
                });
            }
        });
    }

    public void onNewIntent(Intent intent) {
        String message = mPushManager.onPushOpened(intent);
        // A null result is skipped; only a message is logged.
        if (message != null) {
            Log.i(TAG, "opened by push: " + message);
        }
    }

    public void onResume() {
        mPushManager.startTrackingPushes(mPushListener);
    }

    public void onPause() {
        mPushManager.stopTrackingPushes();
    }

    public void sendTags(Map<String, Object> tags) {
        mPushManager.sendTags(tags);
    }
}
