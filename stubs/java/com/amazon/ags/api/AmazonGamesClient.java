/*
 * Stand-in for Amazon GameCircle's client (com.amazon.ags.api.AmazonGamesClient), no network:
 * initialize makes a client and hands it to the callback's onServiceReady on the main thread;
 * release ends it, and a released client answers every request with an error. showGameCircle shows
 * the achievements' progress in a plain dialog.
 */
package com.amazon.ags.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static AmazonGamesClient sClient;

    private final Activity mActivity;
    private final AchievementsClient mAchievements = new AchievementsClient(this);

    private AmazonGamesClient(Activity activity) {
        mActivity = activity;
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        final AmazonGamesClient client = new AmazonGamesClient(activity);
        synchronized (AmazonGamesClient.class) {
            sClient = client;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onServiceReady(client);
            }
        });
    }

    public static synchronized void release() {
        sClient = null;
    }

    public static synchronized boolean isReleased(AmazonGamesClient client) {
        return client != sClient;
    }

    public AchievementsClient getAchievementsClient() {
        return mAchievements;
    }

    public AGResponseHandle<RequestResponse> showGameCircle() {
        boolean released = isReleased(this);
        if (!released) {
            new AlertDialog.Builder(mActivity).setTitle("GameCircle")
                .setMessage(AchievementsClient.getAllProgress())
                .setPositiveButton("OK", null).show();
        }
        return new AGResponseHandle<RequestResponse>(new RequestResponse(released));
    }
}
