/*
 * Connects the engine's game report calls to the Amazon Games achievements service. The
 * constructor builds a callback that stores the client once the service reports ready. init marks
 * the service as wanted and starts initialization on the UI thread unless the activity is paused,
 * and onResume repeats initialization only after init has run. onPause releases and clears the
 * client, so showUi and sendAchievement, which run on the UI thread, act only between a ready
 * callback and the next pause. Request results are only logged.
 */
package com.belvavik.gamereportservice;

import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.belvavik.application.EngineJNIActivity;

import java.util.EnumSet;

public class EngineAmazonGameCircle implements EngineIGameReportService {
    private final String TAG = "EngineGameCircle";
    private EngineJNIActivity mActivity;
    private AmazonGamesClient agsClient;

    /**
     * Set by init and never cleared, so every later onResume re-initializes after a pause without
     * init being called again.
     */
    private boolean mInit;
    private AmazonGamesCallback agsCallback;
    /**
     * Only the achievements feature is requested when the client is initialized.
     */
    EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(
        AmazonGamesFeature.Achievements
    );

    public EngineAmazonGameCircle(EngineJNIActivity activity) {
        mActivity = activity;

        // The ready callback is the only place agsClient becomes non-null; a not-ready status
        // leaves the current value as it is and is only logged.
        agsCallback = new AmazonGamesCallback() {
            @Override
            public void onServiceNotReady(AmazonGamesStatus status) {
                Log.i(TAG, "onServiceNotReady");
            }

            @Override
            public void onServiceReady(final AmazonGamesClient amazonGamesClient) {
                agsClient = amazonGamesClient;
                Log.i(TAG, "onServiceReady");
            }
        };
    }

    public void init() {
        mActivity.runOnUiThread( new Runnable() {
            public void run() {
                // The flag is set even while the activity is paused, so initialization is put off
                // until the next onResume rather than lost.
                mInit = true;
                if(!mActivity.isPaused()) {
                    Log.i(TAG, "initializing...");
                    AmazonGamesClient.initialize(mActivity, agsCallback, myGameFeatures);
                }
            }
        });
    }

    public void onResume() {
        // Before init has run, resuming does nothing, so the service is never started ahead of
        // init.
        if(mInit) {
            Log.i(TAG, "initializing...");
            AmazonGamesClient.initialize(mActivity, agsCallback, myGameFeatures);
        }
    }

    /**
     * Releases only if a client is held. A service that never became ready has nothing to
     * release. The released client is dropped, so calls wait for the next ready callback.
     */
    public void onPause() {
        if(agsClient != null) {
            AmazonGamesClient.release();
            agsClient = null;
        }
    }

    public void showUi() {
        mActivity.runOnUiThread( new Runnable() {
            public void run() {
                // Without a ready client the request is dropped without any log.
                if(agsClient != null) {
                    AGResponseHandle<RequestResponse> handle = agsClient.showGameCircle();
                    handle.setCallback(new AGResponseCallback<RequestResponse>() {
                        @Override
                        public void onComplete(RequestResponse result) {
                            if (result.isError()) {
                                Log.e(TAG, "GameCircle showUi failed");
                            } else {
                                Log.e(TAG, "GameCircle showUi succeed");
                            }
                        }
                    });
                }
            }
        });
    }

    public void sendAchievement(final String achievementId) {
        mActivity.runOnUiThread( new Runnable() {
            public void run() {
                // A post made before the service is ready is logged and discarded, not queued for
                // later.
                if(agsClient == null) {
                    Log.e(TAG, "agsClient isn't initialized, but achivment " + achievementId + " was tried to post already!");
                } else {
                    Log.i(TAG, "Posting achivement " + achievementId);
                    AchievementsClient acClient = agsClient.getAchievementsClient();
                    // Full progress (100) is sent in one update, so each call reports the whole
                    // achievement as reached.
                    AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(achievementId, 100.f);
                    handle.setCallback(new AGResponseCallback <UpdateProgressResponse>() {
                        public void onComplete(UpdateProgressResponse result) {
                            if (result.isError()) {
                                Log.e(TAG, "Some error when we received callback from GameCircle::updateProgress(" + achievementId + ")");
                            }
                            else {
                                Log.i(TAG, "Achivement " + achievementId + " posted successfully!");
                            }
                        }
                    });
                }
            }
        });
    }
}
