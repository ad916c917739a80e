/*
 * Implements the game report interface with empty methods only, so lifecycle calls, showUi and
 * sendAchievement return without doing anything; the constructor just keeps the activity.
 */
package com.belvavik.gamereportservice;

import com.belvavik.application.EngineJNIActivity;

public class EngineGooglePlayGames implements EngineIGameReportService {
    private final String TAG = "EngineGoogleReportService";
    private EngineJNIActivity mActivity;

    public EngineGooglePlayGames(EngineJNIActivity activity) {
        mActivity = activity;
    }
    
    public void init() {}
    public void onResume() {}
    public void onPause() {}
    public void showUi() {}
    public void sendAchievement(final String achievementID) {}
}
