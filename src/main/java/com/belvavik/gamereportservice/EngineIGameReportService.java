package com.belvavik.gamereportservice;

import com.belvavik.annotation.UsedByNativeCode;

/**
 * Only showUi and sendAchievement carry the native-use mark, so renaming them requires matching
 * native changes.
 */
@UsedByNativeCode
public interface EngineIGameReportService {
    public void onResume();
    public void onPause();
    public void init();
    
    @UsedByNativeCode
    public void showUi(); // показать интерфейс работы с гейм центрым
    
    @UsedByNativeCode
    public void sendAchievement(String achievementID); // post achieve with achievementID
}
